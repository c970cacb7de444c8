package app.landscape4

import app.landscape.widgets.DecorSprite

/**
 * The second hill ("hill2") of the winter landscape: scaled by its depth, shown unmirrored, and
 * snow-covered in winter.
 */
class SecondHill(pseudoZ: Float) : DecorSprite("hill2", pseudoZ) {
    init {
        setScale4(pseudoZ)
        winterSnow = true
    }
}
