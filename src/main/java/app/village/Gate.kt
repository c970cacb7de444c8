package app.village

import app.landscape.widgets.DecorSprite

/**
 * The gate of a village lot (ShopLot): a sprite of the lot's art, drawn and lit as the ground at
 * its depth like the fences and stalls beside it.
 */
class Gate(name: String, pseudoZ: Float) : DecorSprite(name, pseudoZ)
