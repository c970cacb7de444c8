package yo.location.ui.mp.properties

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.loadHost
import yo.activity.setValidatedNetwork
import yo.app.R
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.WithLocalServer
import yo.host.ui.landscape.PritaVanActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class LocationPropertiesActivityTest : WithLocalServer() {
    @Test
    fun theHomePropertiesShowItsNameAndItsWeatherServicesPickItsLandscapeAndUseTheCurrentLocation() {
        // The screen is opened from the running app: the host's start has finished.
        loadHost()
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

        // "Use current location" on: the device's location service (the plain Android one, as the
        // debug settings choose it where no Google services run) gets a fix in Prague, which the
        // server names; off again, that place stays the home.
        val app = activity.application
        // A release build (not debuggable) queues the location's download too.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        setValidatedNetwork(app)
        DebugOptions.locationServiceId = "pure_android"
        YoModel.options.apply()
        val useSwitch = activity.findViewById<View>(R.id.use_current_location_switch)
        useSwitch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 50.08
            longitude = 14.44
            accuracy = 100f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        for (i in 0 until 1200) {
            if (YoModel.locationManager.lastGeoLocationId != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        useSwitch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("gn:3067696", YoModel.locationManager.getFixedHomeId())
        assertEquals("Prague", activity.findViewById<TextView>(R.id.home_label).text.toString().substringBefore(","))

        // With the device's location off, "Use current location" opens the system's location settings, once.
        while (shadowOf(activity).nextStartedActivity != null) {}
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        useSwitch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = generateSequence { shadowOf(activity).nextStartedActivity?.action }.toList()
        assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS), opened)
    }
}
