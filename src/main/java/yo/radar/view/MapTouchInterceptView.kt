/*
 * Watches touches on their way to the child views to detect taps on map tiles, but never takes a
 * gesture from the children. On a down event, touchPredicate decides whether a tile was hit, and
 * the point is recorded. Each move is compared with the last recorded point and cancels the tap
 * once it drifts past the system touch slop. An up event while the hit is still active dispatches
 * tileClickEvent with that event.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import gl.particles.Vector2
import app.log3.AppLog
import rs.lib.mp.event.EventDispatcher
import kotlin.math.abs

class MapTouchInterceptView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    @JvmField
    var tileClickEvent = EventDispatcher()
    /**
     * Asked once per down event; while it is null, a down event leaves tileHit unchanged.
     */
    @JvmField
    var touchPredicate: ((MotionEvent) -> Boolean)? = null
    private var tileHit = false
    private var lastTouchPoint: Vector2? = null
    private var touchSlop = 0

    init {
        initTouchSlop()
    }

    private fun initTouchSlop() {
        val vc = ViewConfiguration.get(context)
        touchSlop = vc.scaledTouchSlop
    }

    private fun resetInterceptionStatus() {
        AppLog.debug(TAG, "resetInterceptionStatus")
        tileHit = false
        lastTouchPoint = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Listeners registered on tileClickEvent are dropped when the view leaves the window.
        tileClickEvent.removeAll()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchPredicate?.let {
                    tileHit = it.invoke(ev)
                    if (tileHit) {
                        lastTouchPoint = Vector2(ev.x, ev.y)
                        AppLog.debug(TAG, "onInterceptTouchEvent: tile hit")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (tileHit) {
                    val d = checkNotNull(lastTouchPoint)
                    val dx = abs(ev.x - d.coords[0])
                    val dy = abs(ev.y - d.coords[1])
                    // within the touch slop the gesture still counts as a tile click
                    if (dx < touchSlop && dy < touchSlop) {
                        // The reference point follows the finger, so the slop applies between
                        // consecutive moves: with a slop of 16, a move from (100,100) to (110,105)
                        // keeps the tap and makes (110,105) the new reference.
                        d.coords[0] = ev.x
                        d.coords[1] = ev.y
                    } else {
                        AppLog.debug(TAG, "onTouch: tile touch cancel")
                        resetInterceptionStatus()
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (tileHit) {
                    AppLog.debug(TAG, "onTouch: tile click performed")
                    tileClickEvent.dispatch(ev)
                }
            }
        }
        // Returning false leaves every event with the children; this view only observes them.
        return false
    }

    companion object {
        private const val TAG = "YoRadar::MapTouchInterceptView"
    }

}
