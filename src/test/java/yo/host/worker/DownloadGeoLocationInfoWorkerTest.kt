package yo.host.worker

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.activity.loadHost
import yo.activity.setValidatedNetwork
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class DownloadGeoLocationInfoWorkerTest : WithLocalServer() {
    @Test
    fun aReleaseBuildLooksUpTheCurrentLocation() {
        loadHost()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A release build: not debuggable.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        setValidatedNetwork(app)
        DebugOptions.locationServiceId = "pure_android"
        YoModel.options.apply()
        YoModel.locationManager.isGeoLocationOn = true
        // The device's location service gets a fix in Prague, which the server names.
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 50.08
            longitude = 14.44
            accuracy = 100f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idleUntil { YoModel.locationManager.lastGeoLocationId != null }
        assertEquals("gn:3067696", YoModel.locationManager.geoLocationInfo.locationId)
    }
}
