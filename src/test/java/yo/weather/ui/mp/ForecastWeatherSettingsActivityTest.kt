/*
 * Picks Foreca on the forecast settings screen, whose list has its own id, and checks that
 * pressing back stores it for forecasts and finishes the screen.
 */
package yo.weather.ui.mp

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.loadHost
import yo.activity.shows
import yo.app.R
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class ForecastWeatherSettingsActivityTest {

    @Test
    fun choosingAForecastServiceAndGoingBackSavesIt() {
        // The screen is opened from the running app: the host's start has finished.
        loadHost()
        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Weather forecast", activity.title)

        val list = activity.findViewById<RecyclerView>(R.id.list)
        // first throws if no laid-out row shows Foreca, failing the test there.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { shows(it, "Foreca") }
        row.performClick()
        // Unlike the current-weather screen, no prompt is awaited here, and the saved id is
        // checked at once.
        activity.onBackPressed()

        assertEquals("foreca", WeatherManager.getProviderId("forecast"))
        assertTrue(activity.isFinishing)
    }
}
