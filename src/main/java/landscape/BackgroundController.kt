package landscape

/**
 * The lights of a landscape (lanterns, windows): on while the context's weather colors say the
 * landscape is dark.
 */
class BackgroundController(private val context: LandscapeContext) {
    fun isOn(): Boolean = context.weather.isLightOn()
}
