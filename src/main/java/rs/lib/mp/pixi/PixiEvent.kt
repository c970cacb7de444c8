package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import gl.particles.Vector2

abstract class PixiEvent(
    val action: Int,
    val x: Float,
    val y: Float,
    private val timestamp: Long,
) : Event("RsEvent") {

    override var target: Any? = null

    @JvmField
    var stopped = false

    lateinit var nativeEvent: Any

    var localPoint: Vector2? = null

    /**
     * The point on the stage, as the scrollers and sliders read it (x2, y2).
     */
    val x2: Float
        get() = x

    val y2: Float
        get() = y

    var isPressed = false

    var isCancelled = false

    var isMoved = false

    // down or pointer down
    val isDown: Boolean
        get() = action == 0 || action == 5

    // up, cancel or pointer up
    val isUp: Boolean
        get() = action == 1 || action == 3 || action == 6

    // move
    val isMove: Boolean
        get() = action == 2

    /**
     * True once the event has been pressed, moved or cancelled.
     */
    val isActive: Boolean
        get() = isPressed || isMoved || isCancelled

    abstract fun getPointerId2(index: Int): Int

    abstract val pointerCount2: Int

    abstract fun getPointerX(index: Int): Float

    abstract fun getPointerY(index: Int): Float

    abstract fun getPointerType(index: Int): Int

    abstract val buttonState: Int

    companion object
}
