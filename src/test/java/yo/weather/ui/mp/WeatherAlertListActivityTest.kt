package yo.weather.ui.mp

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.core.ReadyCallback
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class WeatherAlertListActivityTest {

    @Test
    fun theAlertListOpensForTheHomeAndAsksForItsAlerts() {
        // The screen is opened from the running app: the host's start has finished.
        Host.startupGate.whenReady(ReadyCallback {})
        for (i in 0 until 200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val intent = Intent(ApplicationProvider.getApplicationContext(), WeatherAlertListActivity::class.java)
            .putExtra("locationId", "#home")
        val activity = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Weather Alerts", activity.title)
        // A fresh install has no weather record for home yet: no report, so no list of alerts.
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter)
        assertFalse(activity.isFinishing)
    }
}
