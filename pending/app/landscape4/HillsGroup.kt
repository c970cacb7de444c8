package app.landscape4

import landscape2.LandscapePart

import app.landscape.widgets.DecorSprite

class HillsGroup : LandscapePart("hills") {
    init {
        val heights = HillHeights.heights()
        for ((index, h) in heights.withIndex()) {
            // Names are 1-based: index 0 gives "hill1".
            val name = "hill" + (index + 1)
            // The first two hills use dedicated classes; from the third on, each is a generic
            // mirrored sprite scaled by its height.
            when (name) {
                "hill1" -> addChild(FirstHill(h))
                "hill2" -> addChild(SecondHill(h))
                else -> {
                    val sprite = DecorSprite(name, h)
                    sprite.scale = h
                    sprite.flipped = true
                    addChild(sprite)
                }
            }
        }
    }
}
