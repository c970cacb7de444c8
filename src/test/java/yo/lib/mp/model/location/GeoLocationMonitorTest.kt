/*
 * Checks that GeoLocationRequestTask, started while the monitor is running and already has a
 * location, succeeds at once. Before that, the locations are loaded, the manager is started, and a
 * plain Android service is made to monitor.
 */
package yo.lib.mp.model.location

import android.Manifest
import app.location.PureAndroidLocationMonitor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.idleUntil
import yo.activity.setUpMainThread
import yo.lib.mp.model.YoModel

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class GeoLocationMonitorTest {
    @Test
    fun aRequestWhileMonitoringIsAnsweredWithTheKnownLocation() {
        setUpMainThread()
        val app = RuntimeEnvironment.getApplication()
        // Without both permissions the service has no way to start monitoring.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = YoModel.locationManager
        // The load task has to finish before manager.start().
        manager.loadTask!!.start()
        idleUntil { manager.loadTask == null }
        manager.start()
        val monitor = manager.geoLocationMonitor
        val service = PureAndroidLocationMonitor(app)
        monitor.setLocationService(service)
        manager.isGeoLocationOn = true
        // The known location is only fed in after monitoring has begun.
        idleUntil { service.isMonitoring }
        // A fix in Oxford has been looked up.
        monitor.locationInfoKnown(51.75, -1.26, 0.0, 10f, LocationInfoCollection["2640729"])
        val task = GeoLocationRequestTask(monitor)
        task.start()
        // Checked straight after start(), with no idling, so success has to come synchronously
        // from the known location.
        assertTrue(task.isSuccess)
    }
}
