package yo.activity

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.debug.MainFragment
import app.startup.Host
import clouds.Cloud
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scene.MomentViewBase
import yo.host.YoWindowApplication
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : WithLocalServer() {
    /** Runs [read] on the window's GL thread; null when that thread does not answer. */
    private fun <T> onGlThread(win: app.main.YoWindow, read: () -> T): T? {
        val done = java.util.concurrent.CountDownLatch(1)
        var result: T? = null
        win.glThreadController.post { try { result = read() } finally { done.countDown() } }
        return if (done.await(30, java.util.concurrent.TimeUnit.SECONDS)) result else null
    }

    @Test
    fun theAppStartsOpensItsMainActivityLoadsTheHostAndItsGlViewBuildsTheStage() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is YoWindowApplication)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The host loads on worker threads and finishes on the main thread.
        val deadline = System.currentTimeMillis() + 30000
        while (!Host.isHostLoaded() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(Host.isHostLoaded())
        assertFalse(controller.get().isFinishing)
        // The GL view's render thread runs the renderer once the view is laid out; the start's
        // preload then makes the stage and its wait screen on that thread.
        var stage: rs.lib.mp.pixi.PixiStage? = null
        while (stage?.children.isNullOrEmpty() && System.currentTimeMillis() < deadline + 30000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
            val win = (controller.get().currentFragment as? MainFragment)?.let { runCatching { it.mainWindow }.getOrNull() }
            stage = win?.let { runCatching { it.glView.stage }.getOrNull() }
        }
        assertEquals("App stage", stage!!.name)
        assertTrue(stage.children.isNotEmpty())
        // With the UI's art in the assets the preload finishes and the main screen joins the stage.
        val win = (controller.get().currentFragment as MainFragment).mainWindow
        val joined = { runCatching { win.glView.screen.parent === stage }.getOrDefault(false) }
        while (!(win.isPreloaded && joined()) && System.currentTimeMillis() < deadline + 90000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        assertTrue(win.isPreloaded)
        assertTrue(joined())
        // Once the preload has been applied the wait screen hides, and the GL thread lives on.
        val waitScreen = win.glView.waitScreenController.getWaitScreen()
        var hidden: Boolean? = false
        while (hidden == false && System.currentTimeMillis() < deadline + 100000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            hidden = onGlThread(win) { !waitScreen.isVisible }
        }
        assertEquals(true, hidden)
        openInspector(win)
        // The inspector names this month (London's, as it reads it: a month's end may pass) and
        // shows the humidity beside the dew point.
        val month = { java.time.LocalDate.now(java.time.ZoneId.of("Europe/London")).month
            .getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH) }
        var texts: List<String>? = null
        while (texts?.any { it.contains(month()) } != true && System.currentTimeMillis() < deadline + 110000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            texts = onGlThread(win) {
                all(win.glView.stage).filterIsInstance<MomentViewBase>().flatMap { all(it) }
                    .filterIsInstance<app.text2.TextField>().map { it.text }
            }
        }
        assertNotNull(texts)
        assertTrue(texts.toString(), texts!!.any { it.contains(month()) })
        assertTrue(texts.toString(), texts.any { it.startsWith("Humidity") } && texts.any { it.startsWith("Dew point") })
        // At noon on each of the next three days (one is partly cloudy in London's forecast) the
        // sky lays out its cloud sprites, and the GL thread lives on.
        val today = onGlThread(win) { win.momentContext.momentModel.moment.dayStart }!!
        var clouds: Int? = 0
        for (day in 1..3) {
            if (clouds != 0) break
            onGlThread(win) { win.momentContext.momentModel.moment.setLocalTimeMs(today + day * 86400000L + 12 * 3600000L) }
            idleUntil(5000) {
                clouds = onGlThread(win) { all(win.glView.stage).filterIsInstance<app.sky.clouds.CloudSpriteLayer>().flatMap { all(it) }.count { it is rs.lib.mp.pixi.TextureBitmap && it.parent!!.isVisible } }
                clouds != 0
            }
        }
        assertTrue("$clouds", clouds != null && clouds!! > 0)
        // Prague, picked in the search, has light snow (an overcast sky), a mostly cloudy and a fair
        // day in turn: at noon on each of the next three days, once that day's sky shows, the snow
        // shows its flakes and the mostly cloudy sky the cloud field's clouds (a fair sky's few
        // round down to none over this narrow window).
        (controller.get().currentFragment as MainFragment).openLocationSearchDefault()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().findViewById<android.widget.EditText>(yo.app.R.id.editor).setText("Prag")
        val list = controller.get().findViewById<androidx.recyclerview.widget.RecyclerView>(yo.app.R.id.suggestion_list)
        idleUntil(30000) { list.childCount > 0 && shows(list.getChildAt(0), "Prague, Czechia") }
        list.getChildAt(0).performClick()
        idleUntil(60000) { onGlThread(win) { win.momentContext.location.id == "gn:3067696" && !waitScreen.isVisible } == true }
        val flakes = landscape.precipitation.SnowSheet::class.java.getDeclaredField("flakes").apply { isAccessible = true }
        val pragueDay = onGlThread(win) { win.momentContext.momentModel.moment.dayStart }!!
        var sky = onGlThread(win) { win.momentContext.momentModel.weather.sky.clouds.value }
        for (day in 1..3) {
            val before = sky
            var fieldClouds = false
            var snow = false
            onGlThread(win) { win.momentContext.momentModel.moment.setLocalTimeMs(pragueDay + day * 86400000L + 12 * 3600000L) }
            val shown = { sky != before && (sky != "overcast" || snow) && (sky != "mostlyCloudy" || fieldClouds) }
            idleUntil(30000) {
                onGlThread(win) {
                    val seen = all(win.glView.stage).filter { o -> generateSequence(o) { it.parent }.all { it.isVisible } }
                    sky = win.momentContext.momentModel.weather.sky.clouds.value
                    fieldClouds = seen.any { it is Cloud }
                    snow = seen.any { it is landscape.precipitation.SnowSheet && (flakes.get(it) as FloatArray?)?.isNotEmpty() == true }
                }
                shown()
            }
            assertTrue("day $day: $sky, clouds $fieldClouds, snow $snow", shown())
        }
        assertTrue((win.glThreadController as rs.lib.mp.thread.AbstractAndroidThreadController).getThread().isAlive)
    }
}
