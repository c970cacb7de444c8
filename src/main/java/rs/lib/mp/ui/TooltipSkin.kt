/*
 * Draws a tooltip background from a body object sized to the skin and a pointer bitmap placed
 * above the body or flipped below it, at a clamped horizontal position; setAlign and setArrowX
 * re-run this layout only when their value changes.
 */
package rs.lib.mp.ui

import rs.lib.mp.pixi.AbstractSizedObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.max
import kotlin.math.min

class TooltipSkin(val pointer: TextureBitmap, private val body: DisplayObject): AbstractSizedObject() {

    /**
     * 3 when the tooltip sits above its target, 4 when below.
     */
    private var align = 4
    private var arrowX = Float.NaN

    init {
        this.addChild(body)
        addChild(pointer)
    }

    override fun onSizeChanged() {
        val width = this.getWidth()
        if (width.isNaN()) return
        when (align) {
            3 -> {
                // pointer flipped under the body
                pointer.scaleY = -1f
                // Flipped with scaleY -1, the pointer draws upward from its y, so y is body height
                // plus pointer height to sit just below the body.
                pointer.y = this.getHeight() + pointer.getHeight()
            }
            4 -> {
                // pointer on top of the body
                pointer.scaleY = 1f
                pointer.y = -pointer.getHeight()
            }
            else -> throw Error("Unexpected align=$align")
        }
        // Without an arrowX the pointer is centered; otherwise arrowX is clamped between half the
        // pointer width and width minus that half. Example: width 100, pointer 16, arrowX 4 gives
        // 8.
        this.pointer.x = if (arrowX.isNaN()) (this.getWidth() / 2 - pointer.getWidth() / 2) else max(min(arrowX, getWidth() - pointer.getWidth() / 2), pointer.getWidth() / 2)
        DisplayUtil.setSizeIfResizable(body, this.getWidth(), this.getHeight())
    }

    override var color: Int
        get() {
            return super.color
        }
        set(color) {
            body.color = color
            pointer.setColorLight(color)
        }

    fun setAlign(value: Int) {
        if (this.align == value) return
        this.align = value
        onSizeChanged()
    }

    fun setArrowX(value: Float) {
        if (this.arrowX == value) return
        this.arrowX = value
        onSizeChanged()
    }
}
