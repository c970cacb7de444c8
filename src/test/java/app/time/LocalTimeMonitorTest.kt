package app.time

import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment

@RunWith(RobolectricTestRunner::class)
class LocalTimeMonitorTest {
    @After
    fun liveClock() = TimeUtils.setOffset(0L)

    @Test
    fun aLiveMonitorFiresEachTransitionInTurn() {
        val noon = System.currentTimeMillis() / TimeUtils.DAY_MS * TimeUtils.DAY_MS + 12 * TimeUtils.HOUR_MS
        TimeUtils.setNow(noon)
        val monitor = LocalTimeMonitor(Moment())
        val states = ArrayList<String>()
        monitor.stateChangedEvent.add(object : ObjectEventListener<LocalTimeEvent> {
            override fun onEvent(value: LocalTimeEvent) {
                states.add(value.state)
            }
        })
        // 12:00 now; "b" comes 36 s later and "c" 36 s after that.
        monitor.setEvents(mutableListOf(LocalTimeEvent(11f, "a"), LocalTimeEvent(12.01f, "b"), LocalTimeEvent(12.02f, "c")))
        // The clock runs half a second ahead of the timer, as a timer tick comes a little late.
        for (s in 1..120) {
            TimeUtils.setNow(noon + s * 1000L + 500)
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        }
        assertEquals(listOf("b", "c"), states)
        monitor.dispose()
    }
}
