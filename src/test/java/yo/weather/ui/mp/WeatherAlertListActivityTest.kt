package yo.weather.ui.mp

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.loadHost
import yo.activity.shows
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer
import yo.lib.mp.model.weather.WeatherLoadTask

@RunWith(RobolectricTestRunner::class)
class WeatherAlertListActivityTest : WithLocalServer() {
    @Test
    fun theAlertListListsTheServersAlertAndOpensIt() {
        // The screen is opened from the running app: the host's start has finished.
        loadHost()
        // Oxford is the place the server gives an alert: its current weather is loaded, as the
        // main window loads it before the hud's alert button opens this list.
        val load = WeatherLoadTask(YoModel.locationManager.createWeatherRequest("2640729", "current"))
        load.start()
        for (i in 0 until 3000) {
            if (load.isFinished) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val intent = Intent(ApplicationProvider.getApplicationContext(), WeatherAlertListActivity::class.java)
            .putExtra("locationId", "2640729")
        val activity = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        for (i in 0 until 3000) {
            if (list.adapter != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Weather Alerts", activity.title)
        assertEquals(1, list.adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.getChildAt(0)
        assertEquals("Yellow warning: wind", row.findViewById<TextView>(R.id.titleView).text.toString())
        assertEquals("Oxfordshire", activity.findViewById<TextView>(R.id.area_name).text.toString())

        // The row opens the alert's screen, which shows the same alert.
        row.performClick()
        val alertActivity = Robolectric.buildActivity(WeatherAlertActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val alertList = alertActivity.findViewById<RecyclerView>(R.id.list)
        for (i in 0 until 1500) {
            if (alertList.adapter != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Yellow warning: wind", alertList.getChildAt(0).findViewById<TextView>(R.id.titleView).text.toString())
        assertFalse(alertActivity.isFinishing)
    }
}
