/*
 * Feeds a tap whose finger drifts left by a third of the touch slop through
 * MapTouchInterceptView's intercept path and expects exactly one tile click.
 */
package yo.radar.view

import android.view.MotionEvent
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapTouchInterceptViewTest {
    @Test
    fun aTapOnATileWhoseFingerJittersLeftWithinTheSlopIsStillAClick() {
        val context = RuntimeEnvironment.getApplication()
        val view = MapTouchInterceptView(context, null)
        // Always true, so the predicate rules out no event.
        view.touchPredicate = { true }
        var clicks = 0
        view.tileClickEvent.add { _: MotionEvent -> clicks++ }
        // The finger rests a little left of where it went down, a third of the slop away.
        val step = ViewConfiguration.get(context).scaledTouchSlop / 3f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 100f - step,
                MotionEvent.ACTION_MOVE to 100f - step, MotionEvent.ACTION_MOVE to 100f - step, MotionEvent.ACTION_UP to 100f - step)) {
            // Events go straight to onInterceptTouchEvent, all at time 0 and y 100.
            view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        }
        assertEquals(1, clicks)
    }
}
