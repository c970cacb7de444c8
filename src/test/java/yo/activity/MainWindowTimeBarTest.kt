package yo.activity

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.debug.MainFragment
import app.main.YoWindow
import app.timebar.TimeBar
import gl.particles.Vector2
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.AbstractAndroidThreadController
import yo.lib.mp.model.server.WithLocalServer

/** The main window's time bar, dragged as a finger would, and its LIVE button. */
@RunWith(RobolectricTestRunner::class)
class MainWindowTimeBarTest : WithLocalServer() {
    @Test
    fun aDragOnTheTimeBarMovesTheWindowsMoment() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val win = { runCatching { (controller.get().currentFragment as MainFragment).mainWindow }.getOrNull() }
        val bar = { w: YoWindow -> all(w.glView.stage).filterIsInstance<TimeBar>().firstOrNull { it.isOnStage && it.isVisible && it.width > 0 } }
        idleUntil(120000) { win()?.isPreloaded == true && onGlThread(win()!!) { bar(win()!!) } != null }
        val w = win()!!
        val glThread = (w.glThreadController as AbstractAndroidThreadController).getThread()
        // From a quarter to three quarters of the bar, along its middle; the time under the finger at the end.
        val (points, expected) = onGlThread(w) {
            val b = bar(w)!!
            val at = { f: Float -> b.localToGlobal(Vector2(b.width * f, b.height / 2)).values().toList() }
            listOf(at(0.25f), at(0.5f), at(0.75f)) to b.xToTime(b.mirrorX(b.width * 0.75f))
        }!!
        val surface = generateSequence(listOf<View>(controller.get().window.decorView)) { views ->
            views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null }
        }.flatten().first { it is yo.lib.gl.AppGlSurface }
        val actions = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        val path = listOf(points[0], points[1], points[2], points[2])
        for ((action, p) in actions.zip(path)) {
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0))
            idleUntil(100) { false }
        }
        // The window's moment leaves live time for the time under the finger.
        val moment = { onGlThread(w) { w.getModel().momentModel.moment.let { if (it.isLive()) null else it.localTime } } }
        idleUntil(20000) { moment().let { it != null && Math.abs(it - expected) < 60000 } }
        assertTrue("${moment()} for $expected", moment().let { it != null && Math.abs(it - expected) < 60000 })
        assertTrue(glThread.isAlive)

        // The LIVE button slides onto the stage (its centre, once it lies within); a tap on it returns to live time.
        val liveButton = {
            onGlThread(w) {
                val b = all(w.glView.stage).filterIsInstance<app.ui4.UiButton>().first { it.name == "yo-live-button" }
                val left = b.localToGlobal(Vector2(0f, 0f)).x
                if (b.isOnStage && b.isVisible && left >= 0 && left + b.width <= w.glView.stage.width) centre(b) else null
            }
        }
        idleUntil(20000) { liveButton() != null }
        val at = checkNotNull(liveButton()) { "the LIVE button is off the stage" }
        tap(w, at[0], at[1])
        val live = { onGlThread(w) { w.getModel().momentModel.moment.isLive() } == true }
        idleUntil(20000) { live() }
        assertTrue(live())
    }
}
