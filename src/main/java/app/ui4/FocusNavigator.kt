/*
 * Moves focus between registered controls by screen position. handleKey accepts only action-0
 * events for key codes 19 to 22. moveFocus turns each code into a unit step: 19 is negative y, 20
 * positive y, 21 negative x and 22 positive x. It then compares global bounds and calls
 * setFocused(true) on the nearest visible control lying that way. If nothing qualifies for code
 * 21, onEdge fires. The focused setter unfocuses the previous control and dispatches
 * onFocusChanged.
 */
package app.ui4

import math.MathUtil
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.Rectangle
import kotlin.math.abs

open class FocusNavigator(
    private val host: ControlValidator
) {

    val onFocusChanged: EventDispatcher2 = EventDispatcher2()
    val onEdge: EventDispatcher2 = EventDispatcher2()
    /**
     * Scan order matters here. The first entry gets focus when nothing is focused, and among
     * equally distant candidates the earliest one wins.
     */
    private val items: MutableList<BaseControl> = ArrayList()
    private var focusedItem: BaseControl? = null

    var focused: BaseControl?
        get() = focusedItem
        set(value) {
            val previous = focusedItem
            if (previous === value) return
            // The field is cleared before previous.setFocused(false), so a nested assignment to
            // focused made during that call finds no previous control to unfocus again.
            if (previous != null) {
                focusedItem = null
                previous.setFocused(false)
            }
            focusedItem = value
            onFocusChanged.dispatch()
        }

    fun registerItem(item: BaseControl, register: Boolean) {
        // Adding the same control twice makes it appear twice in the scan, and remove drops only
        // the first occurrence.
        if (register) items.add(item) else items.remove(item)
    }

    fun handleKey(event: PixiKeyEvent): Boolean {
        val key = event.keyCode
        // Only action 0 is handled; anything else returns false, reporting the event as unhandled.
        if (event.action != 0) {
            return false
        }
        return when (key) {
            19, 20, 21, 22 -> {
                moveFocus(key)
                true
            }
            else -> false
        }
    }

    open fun clearItems() {
        items.clear()
    }

    private fun moveFocus(keyCode: Int) {
        if (items.size == 0) return
        val current = focusedItem
        // With no current focus, the first registered control is focused whatever the direction,
        // and no distance search runs.
        if (current == null) {
            focusedItem = items[0]
            items[0].setFocused(true)
            return
        }

        val dx: Int
        val dy: Int
        when (keyCode) {
            19 -> {
                dx = 0
                dy = -1
            }
            20 -> {
                dx = 0
                dy = 1
            }
            21 -> {
                dx = -1
                dy = 0
            }
            22 -> {
                dx = 1
                dy = 0
            }
            else -> {
                dx = 0
                dy = 0
            }
        }

        val selfRect = Rectangle()
        // Current bounds start as (0,0,width,height) locally and are converted in place to global
        // space, so they compare with every candidate's rectangle however the controls are nested.
        selfRect.setBounds(0f, 0f, current.width, current.height)
        current.rectLocalToGlobal(selfRect, selfRect)

        var nearest: BaseControl? = null
        // A candidate failing every direction test keeps candidate2 at this same start value, so
        // the strict comparison below never picks it.
        var distance = 9.223372E18f
        val otherRect = Rectangle()

        val count = items.size
        for (i in 0 until count) {
            val candidate = items[i]
            if (!candidate.isVisible || DisplayUtil.isDescendantOf(candidate, current)) {
                // skip
            } else {
                candidate.rectLocalToGlobal(otherRect.let {
                    it.setBounds(0f, 0f, candidate.width, candidate.height); it
                }, otherRect)

                var candidate2: Float = 9.223372E18f
                // Each branch keeps only controls on the far side of the move and passes
                // MathUtil.measure the midpoint of current's leading edge and the candidate's
                // near-edge midpoint. For example, moving with dx 1 from a 0..100 by 0..40 box
                // uses (100, 20) and (otherRect.x, its vertical middle).
                if (dx == 1 && otherRect.x > selfRect.x && otherRect.bottom > selfRect.y) {
                    candidate2 = MathUtil.measure(
                        selfRect.right, selfRect.y + selfRect.height / 2,
                        otherRect.x, otherRect.y + otherRect.height / 2
                    )
                } else if (dx == -1 && otherRect.right < selfRect.right) {
                    candidate2 = MathUtil.measure(
                        selfRect.x, selfRect.y + selfRect.height / 2,
                        otherRect.right, otherRect.y + otherRect.height / 2
                    )
                } else if (dy == 1 && otherRect.y > selfRect.y) {
                    candidate2 = MathUtil.measure(
                        selfRect.x + selfRect.width / 2, selfRect.bottom,
                        otherRect.x + otherRect.width / 2, otherRect.y
                    )
                } else if (dy == -1 && otherRect.bottom < selfRect.bottom) {
                    candidate2 = MathUtil.measure(
                        selfRect.x + selfRect.width / 2, selfRect.y,
                        otherRect.x + otherRect.width / 2, otherRect.bottom
                    )
                }

                if (abs(candidate2) < distance) {
                    distance = abs(candidate2)
                    nearest = candidate
                }
            }
        }

        // Only key 21 reports running out of candidates; other directions leave focus unchanged.
        if (nearest == null) {
            if (keyCode == 21) {
                notifyEdge()
            }
        } else {
            nearest.setFocused(true)
        }
    }

    open fun notifyEdge() {
        onEdge.dispatch()
    }
}
