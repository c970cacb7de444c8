package app.layout

/**
 * What a layout gives back: the size it took (width, height) and the size of the items with
 * their spacing and paddings (contentWidth, contentHeight).
 */
class LayoutBounds {
    @JvmField
    var width = 0f

    @JvmField
    var height = 0f

    @JvmField
    var contentWidth = 0f

    @JvmField
    var contentHeight = 0f
}
