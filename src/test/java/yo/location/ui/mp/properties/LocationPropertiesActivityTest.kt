package yo.location.ui.mp.properties

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.core.ReadyCallback
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.host.ui.landscape.PritaVanActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class LocationPropertiesActivityTest {

    @Test
    fun theHomePropertiesShowItsNameAndItsWeatherServicesAndPickItsLandscapeInTheOrganizer() {
        // The screen is opened from the running app: the host's start has finished.
        Host.startupGate.whenReady(ReadyCallback {})
        for (i in 0 until 200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val homeId = YoModel.locationManager.resolveHomeId()
        val intent = Intent(ApplicationProvider.getApplicationContext(), LocationPropertiesActivity::class.java)
            .putExtra("extra_location_id", homeId)
            .putExtra("extra_is_home", true)
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val name = LocationInfoCollection.get(homeId).name
        assertEquals(name, activity.findViewById<TextView>(R.id.home_label).text.toString())
        val weather = activity.findViewById<ListView>(R.id.list)
        val rows = (0 until weather.childCount).map { weather.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        assertEquals(listOf("Current weather", "Weather forecast"), rows)

        // The landscape row asks for a landscape pick, which the organizer answers.
        activity.findViewById<View>(R.id.landscape_section).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PritaVanActivity::class.java.name, activity.packageManager.resolveActivity(pick, 0)?.activityInfo?.name)
    }
}
