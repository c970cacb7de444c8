package app.pritavan

/**
 * index -1 means no position has been set yet.
 */
class LandscapeCategoryState(@JvmField var categoryId: String) {
    @JvmField var loaded = false
    @JvmField var loading = false
    @JvmField var index = -1
    var isFullUpdate = false
    /** The change moves no selection or scroll position. */
    var silent = false

    override fun toString(): String {
        return "LandscapeCategoryState: $categoryId"
    }
}
