/*
 * Turns the motion events of one display object into tap callbacks. A press clears the drag flag,
 * an active move marks a drag, and a release fires the handler only when no drag happened in
 * between. attach must come before detach, which throws otherwise.
 */
package app.ui3

import gl.particles.Vector2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent

class TapListener {
    private lateinit var target: DisplayObject
    private lateinit var handler: TapHandler
    private var pressPoint: Vector2? = null
    private var dragged = false
    private var listening = false

    /**
     * When true, the event's stopped flag is cleared before the tap handler is called.
     */
    @JvmField
    var consumeTaps = true

    private val motionListener = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            handleMotion(value)
        }
    }

    private fun fireTap(event: PixiEvent) {
        handler.onTap(event)
    }

    private fun handleMotion(event: PixiEvent) {
        // Every motion event is marked stopped, whatever its action.
        event.stopped = true
        when (event.action) {
            0 -> {
                pressPoint = Vector2(event.x, event.y)
                dragged = false
            }

            1 -> {
                pressPoint = null
                if (dragged) return

                if (consumeTaps)
                    event.stopped = false
                fireTap(event)
            }

            2 -> {
                // Moves that are not active do not count as a drag, so a press, an inactive move
                // and a release still make a tap.
                if (event.isActive) {
                    dragged = true
                }
            }
        }
    }

    fun attach(dob: DisplayObject, handler: TapHandler) {
        target = dob
        dob.onMotion.add(motionListener)
        this.handler = handler
        listening = true
    }

    val isAttached: Boolean get() = listening

    fun detach() {
        if (!listening) throw RuntimeException("TapListener is not added yet")
        target.onMotion.remove(motionListener)
    }

    abstract class TapHandler {
        abstract fun onTap(event: PixiEvent)
    }
}
