/*
 * Checks that RandomDelayTimer, ticked after each 16 step of its Ticker, fires finishedEvent
 * exactly once over 40 frames. It runs with a fixed delay of 500, a base delay of 20000 and a
 * target count of 2.
 */
package app.street

import app.time.Ticker
import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.event.ObjectEventListener

class RandomDelayTimerTest {

    @Test
    fun aTimerTickedEveryFrameFiresOnceItsDelayHasRunOut() {
        val ticker = Ticker()
        ticker.time = 1_700_000_000_000L
        val timer = RandomDelayTimer(ticker)
        timer.fixedDelay = 500L
        var fired = 0
        timer.finishedEvent.add(ObjectEventListener<Any?> { fired++ })
        timer.setBaseDelay(20000f)
        timer.setTargetCount(2)
        // The spawner ticks the timer on every frame, as ManSpawner.refreshCrowd does.
        repeat(40) {
            // 40 frames of 16 add up to 640, which is past the fixed 500 delay.
            ticker.tick(16)
            timer.tick()
        }
        assertEquals(1, fired)
    }
}
