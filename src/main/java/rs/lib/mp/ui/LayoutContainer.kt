package rs.lib.mp.ui

import app.ui4.BaseControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import app.layout.Layout
import app.layout.LayoutBounds
import app.layout.LayoutInsets

/**
 * LayoutContainer passes its children to its Layout on each validation. Visible children are used,
 * or all of them when skipInvisible is false. Each BaseControl among them is validated first. The
 * layout gets the explicit width and height, and its result becomes this control's size. Child
 * size and visibility events invalidate the container, except for size events raised during its
 * own pass.
 */
open class LayoutContainer(layout: Layout) : BaseControl() {
    var layout: Layout = layout
    /**
     * When true, hidden children are neither validated nor laid out.
     */
    private var skipInvisible = true
    /**
     * Reused on every pass to receive the layout's width and height.
     */
    private val layoutResult = LayoutBounds()
    private val input = LayoutInsets()
    /**
     * Rebuilt on every pass.
     */
    private val visibleChildren = ArrayList<DisplayObject>()
    private var layingOut = false

    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Suppresses invalidation from size changes caused by validating children in
            // onValidate.
            if (layingOut) return
            invalidate()
        }
    }
    private val boundsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    fun setSkipInvisible(value: Boolean) {
        if (skipInvisible == value) return
        skipInvisible = value
        invalidate()
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        if (child is BaseControl) {
            child.onSizeChanged.addListener(layoutListener)
            child.onVisibleChanged.addListener(boundsListener)
        }
        invalidate()
    }

    override fun addChildAt(child: DisplayObject, i: Int) {
        super.addChildAt(child, i)
        if (child is BaseControl) {
            child.onSizeChanged.addListener(layoutListener)
            child.onVisibleChanged.addListener(boundsListener)
        }
        invalidate()
    }

    override fun onValidate() {
        layingOut = true

        visibleChildren.clear()

        var child: DisplayObject
        val n = getChildren().size
        for (i in 0 until n) {
            child = getChildAt(i)
            if (!skipInvisible || child.isVisible) {
                (child as? BaseControl)?.validateLayout()
                visibleChildren.add(child)
            }
        }

        // Explicit sizes are passed as the layout's constraints.
        input.width = explicitWidth
        input.height = explicitHeight
        layout.layout(visibleChildren, input, layoutResult)
        // The container takes the size the layout reports.
        applySize(layoutResult.width, layoutResult.height, false)
        layingOut = false
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if (child is BaseControl) {
            child.onSizeChanged.remove(layoutListener)
            child.onVisibleChanged.remove(boundsListener)
        }
        // Any removal invalidates, even for children that are not BaseControl.
        invalidate()
    }

}
