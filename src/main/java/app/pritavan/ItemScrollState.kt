package app.pritavan

/**
 * Where the landscape list should scroll: the category row and the item in it, and how
 * (at once, centred, selecting the row).
 */
class ItemScrollState {
    @JvmField
    var categoryId: String? = null

    @JvmField
    var itemIndex = 0

    @JvmField
    var horizontalPosition = 0

    @JvmField
    var scrollToCategory = false

    @JvmField
    var centered = false

    @JvmField
    var immediate = false

    @JvmField
    var selectRow = false
}
