/*
 * Opens the stations map, centred on home's position, on a device with Play services. It checks
 * the map's markers against the station list the server returns for the map's centre. A tap on the
 * nearest station's marker, followed by the select button, must finish with RESULT_OK and that
 * station's id as the result. The first marker is the centre's and is left out of the comparison.
 */
package yo.weather.ui.mp.map

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.stations.StationsMapViewModel
import app.stations.ui.StationsMapFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.idleUntil
import yo.activity.installPlayServices
import yo.activity.loadHost
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class StationsMapActivityTest : WithLocalServer() {

    /**
     * The xxhdpi qualifier fixes the screen density, so the screen points the projection returns
     * are in that density's pixels.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    fun theStationsMapOpensAroundTheHomeShowsTheServersStationsAndATapOnOneSelectsIt() {
        // The map is opened from the current weather settings of the running app, on a device with Play services.
        installPlayServices()
        loadHost()
        val homeId = YoModel.locationManager.resolveHomeId()
        val position = LocationInfoCollection.get(homeId).earthPosition
        val args = StationsMapViewModel.createArguments(position.latitude.toDouble(), position.longitude.toDouble(), homeId)
        val intent = Intent(ApplicationProvider.getApplicationContext(), StationsMapActivity::class.java)
            .putExtras(BundleMapper.toBundleOrThrow(args.values))
        val activity = Robolectric.buildActivity(StationsMapActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.currentFragment is StationsMapFragment)
        assertNotNull(activity.findViewById(R.id.map_container))
        assertFalse(activity.isFinishing)

        var map: GoogleMap? = null
        val mapFragment = activity.supportFragmentManager.findFragmentById(R.id.map_container) as SupportMapFragment
        mapFragment.getMapAsync { map = it }
        // More than one marker means the centre marker plus at least one station has been drawn.
        idleUntil { (map?.markers?.size ?: 0) > 1 }

        // The server's stations around the map's centre, nearest first; the first marker is the centre's own.
        val centre = map!!.markers[0].options.position!!
        // Asks the server directly, with the centre marker's own coordinates, for the list the
        // markers are compared against.
        val list = URL("http://server.test/cgi-bin/wimo/server/index.pl?request=station_list&lat=${centre.latitude}&lon=${centre.longitude}").readText()
        val stations = Json.parseToJsonElement(list).jsonObject["station"]!!.jsonArray.map { it.jsonObject }
        val at = { s: JsonObject -> LatLng(s["latitude"]!!.jsonPrimitive.double, s["longitude"]!!.jsonPrimitive.double) }
        // Compared as sets, so marker order and repeated positions don't matter.
        assertEquals(stations.map(at).toSet(), map!!.markers.drop(1).map { it.options.position }.toSet())

        // stations[0] is the nearest station, and its projected point is in map-view pixels.
        val point = map!!.projection.toScreenLocation(at(stations[0]))
        // The map view's offset in the window is added, because the events go to the decor view,
        // which uses window coordinates.
        val origin = IntArray(2).also { mapFragment.requireView().getLocationInWindow(it) }
        // A down and then an up at the same point, 4 pixels above the station's projected point.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, origin[0] + point.x.toFloat(), origin[1] + point.y - 4f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking select after the marker tap must return the station that the tap chose.
        activity.findViewById<android.view.View>(R.id.select_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result's station_id must equal the nearest station's id as plain text.
        assertEquals(stations[0]["id"]!!.jsonPrimitive.content, shadowOf(activity).resultIntent.getStringExtra("station_id"))
    }
}
