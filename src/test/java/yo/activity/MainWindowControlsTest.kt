/*
 * Starts the main activity against the local server and, in one run, checks two things: switching
 * the unit system changes the inspector's temperature text, and a tap on the report button opens
 * its dialog. Stage objects are read only through onGlThread, which runs the reader on the GL
 * thread and blocks on a latch, while the main looper is idled between reads.
 */
package yo.activity

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.debug.MainFragment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import scene.MomentViewBase
import yo.lib.mp.model.server.WithLocalServer

/** The main window's own controls, in the started window (each test class starts the app afresh). */
@RunWith(RobolectricTestRunner::class)
class MainWindowControlsTest : WithLocalServer() {
    /**
     * Returns null both when the reader yields null and when it does not finish within 30 s;
     * countDown sits in finally so a throwing reader does not hold the caller for the whole wait.
     */
    private fun <T> onGlThread(win: app.main.YoWindow, read: () -> T): T? {
        val done = CountDownLatch(1)
        var result: T? = null
        win.glThreadController.post { try { result = read() } finally { done.countDown() } }
        return if (done.await(30, TimeUnit.SECONDS)) result else null
    }

    /**
     * Gathers the text of every TextField under any MomentViewBase on the stage, or null on
     * timeout.
     */
    private fun inspectorTexts(win: app.main.YoWindow): List<String>? = onGlThread(win) {
        all(win.glView.stage).filterIsInstance<MomentViewBase>().flatMap { all(it) }
            .filterIsInstance<app.text2.TextField>().map { it.text }
    }

    /** Idles the main looper until [done] holds or [ms] have passed. */
    @Test
    fun aUnitsChangeInSettingsChangesTheInspectorsTemperature() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val win = { runCatching { (controller.get().currentFragment as MainFragment).mainWindow }.getOrNull() }
        // The regex takes a bare number with an optional minus and a degree sign, e.g. "-3°" or
        // "21°", so the first such inspector text is taken as the temperature.
        val temperature = { inspectorTexts(win()!!)?.firstOrNull { it.matches(Regex("-?\\d+°")) } }
        idleUntil(120000) { win()?.isPreloaded == true }
        openInspector(win()!!)
        idleUntil(20000) { temperature() != null }
        val before = temperature()
        assertNotNull(before)
        // The units screen sets the chosen system; the window and its panels hear of it.
        val other = if (app.units.UnitSystems.getCurrent().getId() == "metric") "us" else "metric"
        app.units.UnitSystems.setCurrent(other)
        idleUntil(20000) { temperature().let { it != null && it != before } }
        assertTrue("$before, then ${temperature()}", temperature() != null && temperature() != before)

        // The HUD's report button sits inside the stage in the actions row, and a tap on it opens its dialog.
        val centre = {
            onGlThread(win()!!) {
                val stage = win()!!.glView.stage
                // The button's centre in stage coordinates, with the stage width appended so the
                // caller destructures x, y and width from one list.
                all(stage).filterIsInstance<app.tablet.ReportWeatherButton>().firstOrNull { it.isOnStage && it.isVisible && it.width > 0 }
                    ?.let { it.localToGlobal(gl.particles.Vector2(it.width / 2, it.height / 2)).values().toList() + stage.width.toFloat() }
            }
        }
        idleUntil(20000) { centre() != null }
        val (x, y, stageWidth) = centre()!!
        assertTrue("$x of $stageWidth", x > 0 && x < stageWidth)
        // Walks the view tree breadth-first, one level per sequence element, stopping when a level
        // has no children, and takes the first AppGlSurface.
        val surface = generateSequence(listOf<View>(controller.get().window.decorView)) { views ->
            views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null }
        }.flatten().first { it is yo.lib.gl.AppGlSurface }
        // A down and then an up at the same point make a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        val dialog = { (controller.get().currentFragment as MainFragment).childFragmentManager.findFragmentByTag("report_weather") }
        idleUntil(20000) { dialog() != null }
        assertTrue(dialog() is weather.report.ReportWeatherDialogFragment)
    }
}
