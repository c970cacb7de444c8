/*
 * Puts a fresh current-weather record with one alert for home into the weather cache, then opens
 * the alert screen for that alert's id. The screen must show the report's area as its title and
 * the alert's description. It must also word the end time as a day and a clock time. Finally, the
 * test checks that a recreated screen, once destroyed, leaves the view model without listeners.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.stations.WeatherAlertViewModel
import app.time.TimeUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.loadHost
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

@RunWith(RobolectricTestRunner::class)
class WeatherAlertActivityTest {

    @Test
    fun anAlertOpenedFromTheListShowsItsAreaAndDetails() {
        loadHost()
        // Home's current weather has just arrived, with one alert.
        val request = YoModel.locationManager.createWeatherRequest("#home", "current")
        val record = CurrentWeatherRecord(request.locationId, "current", request.resolveProviderId())
        // The alert ends at midnight that starts tomorrow, in home's time zone.
        val timeZone = LocationInfoCollection.get(request.locationId).timeZone
        // Today's local start plus one day is the next local midnight. It is converted to GMT and
        // written with a trailing Z, so the JSON carries it as UTC.
        val ends = TimeUtils.localToGmt(TimeUtils.getTodayStartMs(timeZone) + TimeUtils.DAY_MS, timeZone)
        record.readJson(Json.parseToJsonElement(
            """{"locationId":"${request.locationId}","requestId":"current","expireAgeSec":600,"alertReport":{"area":{"name":"Oxfordshire"},"alerts":[{"id":"a1","title":"Wind","description":"Gusts of 90 km/h","ends":"${TimeUtils.formatTime(ends)}Z"}]}}"""
        ).jsonObject)
        // Both download times are set to now, so the record is dated as just fetched, well inside
        // its 600-second expiry age.
        record.setDownloadTime(TimeUtils.nowGmt())
        record.setSuccessfulDownloadTime(TimeUtils.nowGmt())
        WeatherManager.getCache().putRecord(request, record, false, false)

        // The screen gets only the place and the alert id, and "#home" is passed as written, not
        // the resolved id used for the record.
        val intent = Intent(ApplicationProvider.getApplicationContext(), WeatherAlertActivity::class.java)
            .putExtra("locationId", "#home").putExtra("alertId", "a1")
        val screen = Robolectric.buildActivity(WeatherAlertActivity::class.java, intent).setup()
        val activity = screen.get()
        // Waits up to 1500 rounds of 20 ms, about 30 seconds. The ?. call copes with the list not
        // being found yet.
        for (i in 0 until 1500) {
            if (activity.findViewById<RecyclerView>(R.id.list)?.adapter != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Oxfordshire", activity.findViewById<TextView>(R.id.title).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.list)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Gusts of 90 km/h", list.getChildAt(0).findViewById<TextView>(R.id.description).text.toString())
        // Its time row reads as a day and a clock time ("Tomorrow 12:00 am"), not as ISO text.
        val time = list.getChildAt(0).findViewById<TextView>(R.id.timeView).text.toString()
        // The optional " am" lets both 12-hour and 24-hour clocks pass, and the hour may have one
        // or two digits. The text itself is the failure message.
        assertTrue(time, time.matches(Regex(".* — Tomorrow \\d\\d?:00( am)?")))

        // The screen is turned, which keeps its view model; once the new screen is gone too, the
        // view model holds none of their listeners.
        val viewModel = ViewModelProvider(activity).get(WeatherAlertViewModel::class.java)
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // Destroys the recreated instance, the last one that could still hold listeners.
        screen.pause().stop().destroy()
        assertFalse(viewModel.alertReportEvent.hasListeners)
    }
}
