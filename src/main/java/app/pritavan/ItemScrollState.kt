package app.pritavan

/**
 * Where the landscape list should scroll: the category row and the item in it, and how
 * (at once, centred, selecting the row).
 */
class ItemScrollState() {
    constructor(categoryId: String?, itemIndex: Int) : this() {
        this.categoryId = categoryId
        this.itemIndex = itemIndex
    }

    /** Scroll the list vertically to the category, not only the row. */
    var isVertical: Boolean
        get() = scrollToCategory
        set(value) { scrollToCategory = value }

    /** Bring the item to the middle of the row. */
    var isToMiddle: Boolean
        get() = centered
        set(value) { centered = value }

    /** Mark the item once it is scrolled to. */
    var isHighlighted: Boolean
        get() = selectRow
        set(value) { selectRow = value }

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
