package yo.tv

import android.os.Looper
import app.startup.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import v4.Trace
import yo.app.R
import yo.tv.settings.TvSettingsActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TvActivityTest {

    /** Runs the main looper in frame steps until [done] or [seconds] pass. */
    private fun idleUntil(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    @Test
    fun theTvScreenStartsItsSceneTakesFocusAndOpensItsSettings() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        // The host's start loads on worker threads as well as the main looper.
        idleUntil(30) { Host.isHostLoaded() }

        assertTrue(Trace.isTv)
        assertTrue(Host.isHostLoaded())
        val navigation = activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as NavigationHost
        assertNotNull(activity.findViewById(R.id.navigation_root))
        assertFalse(activity.isFinishing)

        // Once the scene's preload is done, the GL view takes focus on the main thread.
        val tv = navigation.childFragmentManager.findFragmentById(R.id.tv_content_dock) as TvFragment
        val focusable = { runCatching { tv.window2.glSurfaceStage.glSurfaceView.isFocusable }.getOrDefault(false) }
        idleUntil(120) { focusable() }
        assertTrue(focusable())

        navigation.openSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertFalse(Robolectric.buildActivity(TvSettingsActivity::class.java, settings).setup().get().isFinishing)
    }
}
