/*
 * Shows a row of square icon cells, one per LevelState, inside a ViewGroup. setWeatherCells
 * replaces every child with one ImageView per cell, and onLayout then places those children side
 * by side, mirrored in right-to-left layouts. showPlaceholder fills the row with four identical
 * cells and marks it as a placeholder; a later setWeatherCells call clears that mark. The measured
 * height is always cellHeight, so setCellHeight should come before setWeatherCells, because new
 * image views take their size from it.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.core.DebugFlags
import model.LevelState
import app.resources2.DimenIds
import app.resources2.IconIds
import app.android.DimenUtils.sumInts as directed
import app.android.DimenUtils.sumInts as directedSum
import app.android.DimenUtils.isRtl

internal class WeatherCellsBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {
    /**
     * Cell size in pixels; it is used as both the width and the height of each child and as the
     * measured height of the bar.
     */
    private var cellHeight: Int = 48
    private var cells: List<LevelState> = emptyList()
    private var placeholder = false

    val isEmptyOrPlaceholder: Boolean
        get() = cells.isEmpty() || placeholder

    @JvmField
    var spacing: Int = 0

    fun showPlaceholder() {
        val weatherCells: MutableList<LevelState> = ArrayList()
        for (i in 1..4) {
            val cell = LevelState(IconIds.icon16, false)
            weatherCells.add(cell)
        }
        setWeatherCells(weatherCells)
        // This must come after setWeatherCells, because that call resets placeholder to false.
        placeholder = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val imagePadding = resources.getDimensionPixelSize(DimenIds.dimen05)
        // In RTL the first cell starts at the view's right edge, which is its width in local
        // coordinates; in both directions that start is offset by imagePadding through the
        // direction-aware helper.
        var l = (if (isRtl(this)) right - left else 0) + directed(isRtl(this), imagePadding)
        var r: Int
        val t = paddingTop
        if (childCount == 0) {
            return
        }
        if (cells.isEmpty()) {
            return
        }
        // Integer division runs before rounding, so a spacing of 5 gives 2 pixels of padding on
        // each side.
        val padding = Math.round((spacing / 2).toFloat())
        // Child index c matches cell index c, because setWeatherCells adds exactly one view per
        // cell in order.
        for (c in cells.indices) {
            val child = getChildAt(c)
            r = directedSum(isRtl(this), cellHeight, spacing) + l
            // RTL: swap the edges; l then already holds the next cell's start
            if (isRtl(this)) {
                val t2 = r
                r = l
                l = t2
            }
            child.layout(l, t, r, t + cellHeight)
            child.setPadding(padding, child.paddingTop, padding, child.paddingBottom)
            // In LTR the next cell starts at this cell's right edge.
            if (!isRtl(this)) {
                l = r
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // the result of this loop is not used
        for (cell in cells) {
            if (cell.isLevelZero) {
                break
            }
        }
        setMeasuredDimension(w, cellHeight)
    }

    fun setCellHeight(height: Int) {
        cellHeight = height
    }

    fun setWeatherCells(cells: List<LevelState>) {
        placeholder = false
        this.cells = cells
        removeAllViews()
        if (cells.isEmpty()) {
            return
        }
        for (c in cells.indices) {
            val imageView = ImageView(context)
            imageView.setColorFilter(Color.WHITE)
            imageView.layoutParams = LayoutParams(cellHeight, cellHeight)
            val cell = cells[c]
            // Level-zero cells get no image but still take up a slot in the row.
            if (!cell.isLevelZero) {
                imageView.setImageResource(cells[c].level)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // INVISIBLE rather than GONE, so a hidden cell keeps its space and the later cells do
            // not shift.
            imageView.visibility = if (cell.visible) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            if (DebugFlags.showCellBackground) {
                if (cell.pinned) { //green background for pinned
                    imageView.setBackgroundColor(0x55_00_ff_00)
                }
            }
            addView(imageView)
        }
        invalidate()
        // New children only get their positions from onLayout, so a layout pass is needed.
        requestLayout()
    }
}
