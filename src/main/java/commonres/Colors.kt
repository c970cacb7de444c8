package commonres

import yo.app.R

/** Colour resources shared by the screens. */
object Colors {
    /** The arrow after a category's title that opens the whole category. */
    @JvmField
    val arrowTint = R.color.arrow_tint

    /** Behind the status bar, above the toolbar, when the screen draws edge to edge. */
    @JvmField
    val toolbarBackground = R.color.toolbar_background
}
