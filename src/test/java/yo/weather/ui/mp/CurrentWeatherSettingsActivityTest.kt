/*
 * Checks the current-weather settings screen against the local server. Its service rows must first
 * gain a digit, the sign that weather has arrived. Then picking METAR and pressing back must store
 * "metar" for current weather and finish the screen.
 */
package yo.weather.ui.mp

import android.os.Looper
import android.view.View
import android.widget.TextView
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
import yo.lib.mp.model.server.WithLocalServer
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class CurrentWeatherSettingsActivityTest : WithLocalServer() {
    @Test
    fun theServicesListTheirWeatherAndChoosingOneAndGoingBackSavesIt() {
        // The screen is opened from the running app: the host's start has finished.
        loadHost()
        val activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Current weather", activity.title)

        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Once the server's weather arrives, the rows show its temperature and weather icon.
        val names = { (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.provider_name) } }
        // Polls up to 1200 times with 50 ms sleeps, about 60 seconds, running the looper each
        // round. If no visible name ever gains a digit, the loop just ends and the assertion below
        // fails.
        for (i in 0 until 1200) {
            if (names().any { it.visibility == View.VISIBLE && it.text.any(Char::isDigit) }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val shown = names().filter { it.visibility == View.VISIBLE }
        // Hidden names are ignored, but at least one name must be visible and every visible one
        // must hold a digit.
        assertTrue(shown.isNotEmpty() && shown.all { it.text.any(Char::isDigit) })
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { shows(it, "METAR") }
        row.performClick()
        activity.onBackPressed()

        // This is read right after the back press with no looper run, so the choice must be stored
        // during the press itself.
        assertEquals("metar", WeatherManager.getProviderId("current"))
        assertTrue(activity.isFinishing)
    }
}
