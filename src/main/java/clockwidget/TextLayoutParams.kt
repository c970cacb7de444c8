package clockwidget

/**
 * A text size in px with the top and bottom padding that crop the text view to the glyphs
 * (negative where the font's line box is taller than the ink).
 */
class TextLayoutParams {
    @JvmField
    var textSize = 0
    @JvmField
    var topPadding = 0
    @JvmField
    var bottomPadding = 0
    @JvmField
    var leftMargin = 0

    override fun toString(): String {
        return "textSize=$textSize, topPadding=$topPadding, bottomPadding=$bottomPadding"
    }
}
