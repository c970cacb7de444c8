/*
 * Adapts an Android MotionEvent to PixiEvent. The action and the first pointer's x and y go to the
 * base constructor, and the event is stored so that the per-pointer accessors can cast it back.
 */
package valrilio

import android.view.MotionEvent
import rs.lib.mp.pixi.PixiEvent

class MotionEventWrapper(nativeEvent: MotionEvent, timestamp: Long) :
    PixiEvent(nativeEvent.action, nativeEvent.x, nativeEvent.y, timestamp) {
    init {
        // Stored in the base field, which every accessor below casts back to MotionEvent.
        this.nativeEvent = nativeEvent
    }

    override fun getPointerId2(index: Int): Int {
        return (nativeEvent as MotionEvent).findPointerIndex(index)
    }

    override val pointerCount2: Int
        get() = (nativeEvent as MotionEvent).actionIndex

    override val buttonState: Int
        get() = (nativeEvent as MotionEvent).pointerCount

    override fun getPointerType(index: Int): Int {
        return (nativeEvent as MotionEvent).getPointerId(index)
    }

    override fun getPointerX(index: Int): Float {
        // The index is a pointer index, from 0 until the event's pointer count.
        return (nativeEvent as MotionEvent).getX(index)
    }

    override fun getPointerY(index: Int): Float {
        return (nativeEvent as MotionEvent).getY(index)
    }
}
