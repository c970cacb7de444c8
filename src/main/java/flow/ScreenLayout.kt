/*
 * Measures in two passes, tallest item first and then each item's floored position, and reports
 * the content size and the final size in the caller's LayoutBounds when one is given, else in a
 * new one.
 */
package flow

import app.layout.Layout
import app.layout.LayoutBounds
import app.layout.LayoutInsets
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Lays a screen's buttons out in one row, left to right, with [setGap] between neighbours; each
 * item is centred vertically in the row, which is as high as its tallest item.
 */
class ScreenLayout : Layout {
    private var gap = 0f

    fun setGap(value: Float) {
        gap = value
    }

    override fun layout(items: ArrayList<DisplayObject>, insets: LayoutInsets?, bounds: LayoutBounds?): LayoutBounds {
        val left = insets?.x ?: 0f
        val top = insets?.y ?: 0f
        var rowHeight = 0f
        for (item in items) {
            rowHeight = max(rowHeight, DisplayUtil.getHeightOf(item))
        }
        var x = left
        for (i in items.indices) {
            val item = items[i]
            if (i > 0) x += gap
            item.x = floor(x)
            item.y = floor(top + (rowHeight - DisplayUtil.getHeightOf(item)) / 2f)
            x += DisplayUtil.getWidthOf(item)
        }
        // With left 5, gap 10 and widths 40 and 60, the items land at x 5 and 55, x ends at 115,
        // and the content is 110 wide.
        val contentWidth = x - left
        // A fixed width or height in the insets wins; otherwise the content size is raised to the
        // minimum, then cut to the maximum.
        var width = insets?.width ?: Float.NaN
        var height = insets?.height ?: Float.NaN
        if (width.isNaN()) width = min(insets?.maxWidth ?: Float.POSITIVE_INFINITY, max(insets?.minWidth ?: 0f, contentWidth))
        if (height.isNaN()) height = min(insets?.maxHeight ?: Float.POSITIVE_INFINITY, max(insets?.minHeight ?: 0f, rowHeight))
        val result = bounds ?: LayoutBounds()
        result.contentWidth = contentWidth
        result.contentHeight = rowHeight
        result.width = width
        result.height = height
        return result
    }
}
