/*
 * Wraps at most one child control and makes the wrapper's size follow the child's. setChild moves
 * the size-change listener from the old child to the new one and invalidates. onValidate then
 * validates the child, copies its width and height, and places it at its pivot. The
 * layoutInProgress flag is set only around onValidate, so size events fired during that pass do
 * not invalidate the wrapper again.
 */
package app.landscape.ui2

import app.ui4.BaseControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener

class ChildSizeWrapper(child: BaseControl?) : BaseControl() {
  private var child: BaseControl? = null
  private var layoutInProgress = false

  private val childChangeListener = object : ObjectEventListener<Event> {
    override fun onEvent(value: Event) {
      // Size changes caused by our own layout pass are ignored
      if (layoutInProgress) return
      invalidate()
    }
  }

  init {
    if (child != null) setChild(child)
  }

  fun setChild(child: BaseControl?) {
    val current = this.child
    // Passing the same instance leaves the listeners alone and does not invalidate.
    if (current === child) return
    if (current != null) {
      current.onSizeChanged.removeListener(childChangeListener)
      removeChild(current)
    }
    this.child = child
    if (child != null) {
      addChild(child)
      child.onSizeChanged.addListener(childChangeListener)
    }
    invalidate()
  }

  override fun onValidate() {
    layoutInProgress = true
    val child = this.child
    val w: Float
    val h: Float
    if (child != null) {
      child.validateLayout()
      w = child.width
      h = child.height
      // Positioning the child at its own pivot offset lines its pivot-shifted content up with the
      // wrapper's origin.
      child.x = child.pivotX
      child.y = child.pivotY
    }
    else {
      // Without a child the wrapper still takes a 20 by 20 size, not zero.
      w = 20f
      h = 20f
    }
    applySize(w, h, false)
    layoutInProgress = false
  }
}
