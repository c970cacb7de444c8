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

@RunWith(RobolectricTestRunner::class)
class TvActivityTest {

    @Test
    fun theTvScreenStartsTheAppAndShowsItsNavigation() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        // The host's start loads on worker threads as well as the main looper.
        for (i in 0 until 200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(Trace.isTv)
        assertTrue(Host.isHostLoaded())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) is NavigationHost)
        assertNotNull(activity.findViewById(R.id.navigation_root))
        assertFalse(activity.isFinishing)
    }
}
