package views

import app.ui4.BaseControl
import rs.lib.mp.pixi.QuadShape

/**
 * The page indicator under a paged view: one dot per page in a centred row, the selected page's
 * dot opaque and the others faint. Its height follows the dot size; the width is the owner's.
 */
class LazyView : BaseControl() {
    private val dots = ArrayList<QuadShape>()

    var pageCount: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var selectedIndex: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        name = "pageIndicator"
    }

    override fun onValidate() {
        val scale = stage?.uiManager?.getDensityScale() ?: 1f
        val dotSize = DOT_SIZE * scale
        val gap = DOT_GAP * scale
        // Room above and below the row, so the row sits in the middle of the control's height.
        applySize(layoutWidth, dotSize * 3, false)

        while (dots.size < pageCount) {
            val dot = QuadShape()
            dot.color = DOT_COLOR
            dots.add(dot)
            addChild(dot)
        }
        while (dots.size > pageCount) {
            removeChild(dots.removeAt(dots.size - 1))
        }

        // The row is centred: with 3 dots of 6 and gaps of 6, the row is 30 wide.
        val rowWidth = pageCount * dotSize + (pageCount - 1).coerceAtLeast(0) * gap
        var x = (layoutWidth - rowWidth) / 2
        val y = (layoutHeight - dotSize) / 2
        for (i in dots.indices) {
            val dot = dots[i]
            dot.setSize(dotSize, dotSize)
            dot.x = x
            dot.y = y
            dot.alpha = if (i == selectedIndex) 1f else UNSELECTED_ALPHA
            x += dotSize + gap
        }
    }

    companion object {
        private const val DOT_SIZE = 6f
        private const val DOT_GAP = 6f
        private const val DOT_COLOR = 0xffffff
        private const val UNSELECTED_ALPHA = 0.4f
    }
}
