package yo.radar

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class RadarActivityTest {

    @Test
    fun theRadarScreenWaitsForTheHostThenShowsItsMapAndTimeBar() {
        // Opened cold, as the launcher shortcut opens it: the host loads on worker threads first.
        val activity = Robolectric.buildActivity(RadarActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30000
        while (activity.findViewById<android.view.View>(R.id.control_bar) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<android.view.View>(R.id.map).isShown)
        assertTrue(activity.findViewById<android.view.View>(R.id.control_bar).isShown)
    }
}
