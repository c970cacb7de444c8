package scenery

import app.landscape.widgets.DecorSprite

/**
 * The middle mountain of [MountainScene] ("mountain3_mc"): a decor sprite of its own class, so the
 * scene's one distinct peak can be told apart from the plain mountain sprites around it.
 */
open class MountainSprite(name: String, pseudoZ: Float) : DecorSprite(name, pseudoZ)
