package yo.lib.mp.model.landscape.showcase

/**
 * Container that holds onto both raw response and parsed json.
 */
data class ShowcaseResponseWrapper(val json: String, val serverShowcase: ServerShowcaseModel)
