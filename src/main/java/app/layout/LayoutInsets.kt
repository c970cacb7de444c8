package app.layout

/**
 * What a layout is given: the offset (x, y) at which to start placing items, the size limits,
 * and the size itself where fixed (NaN: take the size of the items, within the limits).
 */
class LayoutInsets {
    @JvmField
    var x = 0f

    @JvmField
    var y = 0f

    @JvmField
    var minWidth = 0f

    @JvmField
    var minHeight = 0f

    @JvmField
    var maxWidth = Float.POSITIVE_INFINITY

    @JvmField
    var maxHeight = Float.POSITIVE_INFINITY

    @JvmField
    var width = Float.NaN

    @JvmField
    var height = Float.NaN
}
