package pritavan

/**
 * What the create-landscape row shows: whether creating a landscape from a photo is open now.
 */
class LandscapeState(@JvmField val enabled: Boolean)
