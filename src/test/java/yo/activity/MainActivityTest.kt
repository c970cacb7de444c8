package yo.activity

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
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
    fun theAppStartsOpensItsMainActivityAndLoadsTheHost() {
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
    }
}
