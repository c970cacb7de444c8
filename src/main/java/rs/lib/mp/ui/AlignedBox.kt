/*
 * Children added through addChildAligned store a horizontal code in alignments. Each layout pass
 * validates BaseControl children, sets every x, and takes the tallest child's height. It then
 * sizes the box to its current width and that height, and sets every y from verticalAlign. Size
 * and visibility events from children invalidate the box; size events raised during its own layout
 * pass are ignored.
 */
package rs.lib.mp.ui

import app.ui4.BaseControl
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.max

/**
 * Aligns each child horizontally (left, center or right, mirrored for right-to-left languages)
 * and all children vertically.
 */
class AlignedBox : BaseControl() {

    /**
     * Children added without addChildAligned have no entry, and no branch of the when changes
     * their x.
     */
    private val alignments = LinkedHashMap<DisplayObject, Int>()
    // 3 top, 4 bottom, 1 center
    private var verticalAlign = 3
    private var layingOut = false

    private val layoutListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Size events fired while onValidate is validating children would otherwise invalidate
            // the box again.
            if (layingOut) return
            invalidate()
        }
    }
    private val boundsListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    fun addChildAligned(child: DisplayObject, i: Int) {
        super.addChild(child)
        alignments.put(child, i)
        (child as? BaseControl)?.let {
            it.onSizeChanged.add(layoutListener)
            it.onVisibleChanged.add(boundsListener)
        }
        invalidate()
    }

    fun setVerticalAlign(alignment: Int) {
        // Does not invalidate; the new value is used on the next layout pass.
        verticalAlign = alignment
    }

    override fun onValidate() {
        layingOut = true

        val n = children.size
        var h = 0f
        for (i in 0 until n) {
            val child = getChildAt(i)
            (child as? BaseControl)?.validateLayout()
            h = max(h, DisplayUtil.getHeightOf(child))
            val rtl = Strings.isRtl
            // 0 left, 1 center, 2 right
            val alignment = alignments[child]
            when {
                (alignment == 0 && !rtl) || (alignment == 2 && rtl) -> {
                    child.x = 0f
                }
                alignment == 1 -> {
                    // Width 100 and child width 40 give x = 30.
                    child.x = (width / 2 - DisplayUtil.getWidthOf(child) / 2)
                }
                (alignment == 2 && !rtl) || (alignment == 0 && rtl) -> {
                    child.x = (width - DisplayUtil.getWidthOf(child))
                }
            }
        }

        // The width stays the same; the height becomes the tallest child's height, or 0 with no
        // children.
        this.applySize(width, h, false)

        val m = children.size
        for (i in 0 until m) {
            val child = getChildAt(i)
            when (verticalAlign) {
                3 -> {
                    child.y = 0f
                }
                4 -> {
                    child.y = (h - DisplayUtil.getHeightOf(child))
                }
                1 -> {
                    child.y = (h / 2 - DisplayUtil.getHeightOf(child) / 2)
                }
            }
        }
        layingOut = false
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)

        (child as? BaseControl)?.let {
            it.onSizeChanged.remove(layoutListener)
            it.onVisibleChanged.remove(boundsListener)
        }

        // Listeners are removed before the entry, so a removed child can no longer invalidate this
        // box.
        alignments.remove(child)
        invalidate()
    }
}
