package app.landscape4

import app.landscape.widgets.DecorSprite

/**
 * The nearest hill ("hill1") of the winter landscape: scaled by its depth, shown unmirrored, and
 * snow-covered in winter.
 */
class FirstHill(pseudoZ: Float) : DecorSprite("hill1", pseudoZ) {
    init {
        setScale4(pseudoZ)
        winterSnow = true
    }
}
