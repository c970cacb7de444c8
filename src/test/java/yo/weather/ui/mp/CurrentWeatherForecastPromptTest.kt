/*
 * Drives the current-weather settings screen to pick a service that also gives forecasts, then
 * answers the dialog that leaving raises. Choosing Foreca for current weather and pressing back
 * shows the prompt. Its positive button must store Foreca for both the forecast and current
 * requests and let the screen finish.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.loadHost
import yo.activity.shows
import yo.app.R
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class CurrentWeatherForecastPromptTest {

    @Test
    fun answeringYesToTheForecastPromptTakesForecaForBoth() {
        // The screen is opened from the running app: the host's start has finished.
        loadHost()
        val activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java).setup().get()
        // Runs the main looper's queued work so the list's rows exist before they are searched.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }.first { shows(it, "Foreca") }.performClick()
        // Pressing back now shows the prompt instead of finishing at once, so the looper is run
        // before the dialog is read.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        // "Receive Weather Forecast from "Foreca" as well?": Yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("foreca", WeatherManager.getProviderId("forecast"))
        assertEquals("foreca", WeatherManager.getProviderId("current"))
        assertTrue(activity.isFinishing)
    }
}
