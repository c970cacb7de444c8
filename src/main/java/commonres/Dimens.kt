package commonres

import yo.app.R

/** Dimension resources shared by the screens. */
object Dimens {
    /** The gap between two landscape thumbnails of a category row. */
    @JvmField
    val categorySpacing = R.dimen.category_spacing
}
