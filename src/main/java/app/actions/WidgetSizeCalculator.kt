/*
 * Derives a per-column pixel size for a widget grid from the cell-size dimension, the padding
 * dimension and the display size. getColumnCount picks the span to measure and passes it to
 * columnsFor, which divides that span by a fractional cell count. getCellSize then divides the
 * shorter screen side by that result.
 */
package app.actions

import android.content.Context
import android.content.res.Configuration
import app.flags.AppBuildInfo
import util.DisplaySize
import app.resources2.DimenIds
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Calculates widget size based on current context.
 */
object WidgetSizeCalculator {

    /**
     * Worked example: width 1000 and cellSize 260 give cells≈3.846, wholeCells=3 and mod≈0.846. Because mod
     * exceeds 0.75, the result is 1000 / 4.25 ≈ 235.
     */
    private fun columnsFor(width: Int, cellSize: Int): Int {
        val cells: Float = width.toFloat() / cellSize
        val wholeCells: Float = floor(cells)
        val mod: Float = cells % 1f
        // A remainder below 0.25 is raised to 0.25. For example, width 1000 and cellSize 322 give
        // cells≈3.106, so the divisor is 3.25 and the result is ≈308.
        val columns = (width / (wholeCells + mod.coerceAtLeast(0.25f))).roundToInt()
        return if (mod > 0.75f) (width / (wholeCells + 1f + 0.25f)).roundToInt() else columns
    }

    fun getColumnCount(context: Context): Int {
        val cellSize = context.resources.getDimension(DimenIds.cellSize).roundToInt()
        val screenSize = DisplaySize.getScreenSize(context)
        val screenWidthPx = screenSize[0]
        val screenHeightPx = screenSize[1]
        val minScreenSizePx = screenWidthPx.coerceAtMost(screenHeightPx)

        val padding = context.resources.getDimensionPixelSize(DimenIds.padding)
        // Padding is taken off both edges.
        val desktopPadding = 2 * padding

        // Only a debug build in landscape measures the full width. In every other case the shorter
        // side is used, so the result does not change with rotation.
        return if (AppBuildInfo.isDebugEnabled() && (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            columnsFor(screenWidthPx - desktopPadding, cellSize)
        } else {
            columnsFor(minScreenSizePx - desktopPadding, cellSize)
        }
    }

    fun getCellSize(context: Context): Int {
        val columnCount = getColumnCount(context)
        val screenSize = DisplaySize.getScreenSize(context)
        val screenWidthPx = screenSize[0]
        val screenHeightPx = screenSize[1]
        val minScreenSizePx = screenWidthPx.coerceAtMost(screenHeightPx)
        // This is integer division with the value from getColumnCount as the divisor, and a zero
        // there throws ArithmeticException.
        return minScreenSizePx / columnCount
    }
}
