package yo.activity

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.debug.MainFragment
import app.startup.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.host.YoWindowApplication

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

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
    }
}
