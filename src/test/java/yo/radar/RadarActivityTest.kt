package yo.radar

import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import java.net.URL
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.activity.installPlayServices
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class RadarActivityTest : WithLocalServer() {

    @Test
    fun theRadarScreenWaitsForTheHostThenShowsItsMapWithTheServersRainInTheHomesRegion() {
        // Opened cold, as the launcher shortcut opens it, on a device with Play services: the host loads on worker threads first.
        installPlayServices()
        val activity = Robolectric.buildActivity(RadarActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30000
        while (activity.findViewById<android.view.View>(R.id.control_bar) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<android.view.View>(R.id.map).isShown)
        assertTrue(activity.findViewById<android.view.View>(R.id.control_bar).isShown)

        // The map shows the home's region (a fresh install's home, Oxford, and London beside it): a shown
        // overlay's tile from the server colours London, where the server has rain every day.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        val london = Json.parseToJsonElement(URL("http://server.test/cgi-bin/wimo/server/index.pl?request=world&id=2643743").readText()).jsonObject["l"]!!.jsonObject
        val latitude = london["latitude"]!!.jsonPrimitive.double
        val longitude = london["longitude"]!!.jsonPrimitive.double
        // London's tile at the map's zoom (Web Mercator), and its pixel there
        val rain = {
            val zoom = map!!.cameraPosition.zoom.toInt()
            val n = 1 shl zoom
            val x = (longitude + 180.0) / 360.0 * n
            val r = latitude * PI / 180.0
            val y = (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * n
            map!!.tileOverlays.filter { it.isVisible }.mapNotNull { it.getTile(x.toInt(), y.toInt(), zoom)?.data }
                .mapNotNull { ImageIO.read(it.inputStream()) }
                .any { it.getRGB(((x % 1) * it.width).toInt(), ((y % 1) * it.height).toInt()) ushr 24 > 0 }
        }
        idleUntil { map != null && rain() }
        assertTrue(map != null && rain())
    }
}
