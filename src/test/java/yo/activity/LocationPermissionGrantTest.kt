package yo.activity

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.location.PureAndroidLocationMonitor
import app.startup.Host
import app.storage.PermissionCallback
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LocationPermissionGrantTest {

    @Test
    fun grantingTheLocationPermissionStartsGeolocationWatching() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30000
        while (!Host.isHostLoaded() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The plain Android service, as the debug options select it; geolocation is on, but
        // without the permission nothing is watched.
        val service = PureAndroidLocationMonitor(app)
        YoModel.locationManager.geoLocationMonitor.setLocationService(service)
        YoModel.locationManager.isGeoLocationOn = true
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(service.isMonitoring)

        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.permissionHelper.requestPermissionsWithCallback(5, permissions, object : PermissionCallback() {
            override fun onResult(grantResults: IntArray) {}
        })
        shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(5, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(service.isMonitoring)
    }
}
