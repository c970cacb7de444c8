package app.ui3

/**
 * The shadow a text field draws beneath its glyphs: a copy of each glyph in [color] at [alpha],
 * moved by [offsetX] and [offsetY] pixels (one pixel right and down unless set).
 */
class TextShadow(var color: Int, var alpha: Float) {
    var offsetX = 1f
    var offsetY = 1f
}
