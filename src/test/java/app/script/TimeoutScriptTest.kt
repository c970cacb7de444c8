/*
 * Drives scripts by hand through a Ticker. A TimeoutScript must finish only once the summed tick
 * deltas reach its timeout. A MotionTween that finishes inside onStart must get no onTick calls.
 */
package app.script

import app.time.Ticker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeoutScriptTest {

    @Test
    fun aTimeoutOnTheFrameTickerEndsOnceItsTimeoutHasPassedInFrameDeltas() {
        // A renderer's frame ticker holds the frame's absolute time and tells its listeners the
        // frame's delta.
        val ticker = Ticker()
        ticker.time = 1_700_000_000_000L
        val script = TimeoutScript(1000)
        script.start(ticker)
        // 62 ticks of 16 add up to 992, short of the 1000 timeout. The 63rd tick brings the sum to
        // 1008 and ends the script.
        repeat(62) { ticker.tick(16) }
        assertFalse(script.isFinished)
        ticker.tick(16)
        assertTrue(script.isFinished)
    }

    @Test
    fun aScriptThatFinishesAsItStartsGetsNoFrameTicks() {
        val ticker = Ticker()
        var ticks = 0
        val script = object : MotionTween() {
            override fun onStart() = finish()
            override fun onTick(elapsedMs: Long) { ticks++ }
        }
        script.ticker = ticker
        // The ticker is set before start, so any tick it delivered after finish would show up as a
        // count.
        script.start()
        ticker.tick(16)
        assertTrue(script.isFinished)
        assertEquals(0, ticks)
    }
}
