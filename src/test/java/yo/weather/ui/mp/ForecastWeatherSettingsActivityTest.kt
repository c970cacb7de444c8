package yo.weather.ui.mp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ReadyCallback
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class ForecastWeatherSettingsActivityTest {

    private fun shows(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    @Test
    fun choosingAForecastServiceAndGoingBackSavesIt() {
        // The screen is opened from the running app: the host's start has finished.
        Host.startupGate.whenReady(ReadyCallback {})
        for (i in 0 until 1200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Weather forecast", activity.title)

        val list = activity.findViewById<RecyclerView>(R.id.list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { shows(it, "Foreca") }
        row.performClick()
        activity.onBackPressed()

        assertEquals("foreca", WeatherManager.getProviderId("forecast"))
        assertTrue(activity.isFinishing)
    }
}
