package yo.lib.mp.model.location.moment

import app.time.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class MomentControllerTest {
    @Test
    fun goLiveTellsItsListenersThatTheTransitionIsPending() {
        setUpMainThread()
        val moment = Moment()
        val controller = MomentController(moment)
        // Two days ahead, so the return is animated.
        moment.setLocalTimeMs(TimeUtils.getTodayStartMs(moment.timeZone) + 2 * TimeUtils.DAY_MS + 12 * TimeUtils.HOUR_MS)
        val pending = ArrayList<Boolean>()
        controller.onLiveTransitionStateChange.add(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                pending.add(controller.isLiveTransitionPending)
            }
        })
        controller.goLive()
        assertEquals(listOf(true), pending)

        // Half an hour past today's start is under an hour from it, so the moment goes live at
        // once and the listeners hear that the transition is over.
        controller.setInstantLocalTimeMs(TimeUtils.getTodayStartMs(moment.timeZone) + TimeUtils.HOUR_MS / 2)
        pending.clear()
        controller.goLive()
        assertEquals(listOf(true, false), pending)
        assertEquals(true, moment.isLive())
        controller.dispose()
    }
}
