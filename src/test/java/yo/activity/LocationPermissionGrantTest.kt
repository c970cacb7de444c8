/*
 * Checks that geolocation watching starts only once the user grants location access through the
 * app's own flow. It starts MainActivity, waits for the host, installs a plain location monitor
 * with geolocation on and sees it idle. It then follows the ongoing notification's tap into a
 * second MainActivity and accepts the rationale. Finally it grants both location permissions and
 * expects the monitor to watch.
 */
package yo.activity

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.location.PureAndroidLocationMonitor
import app.startup.Host
import androidx.appcompat.app.AlertDialog
import ongoing.notification.NotificationController
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LocationPermissionGrantTest {

    @Test
    fun grantingTheLocationPermissionStartsGeolocationWatching() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The looper is idled in 10 ms steps for at most 30 s; there is no assertion that the host
        // loaded, so a slow load surfaces only in the later checks.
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

        // The ongoing notification asks to set location up; its tap, as the system sends it, opens the main
        // activity, which asks for the access: its rationale's Next brings the system's request.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Read anew on each call, since the notification can be posted or replaced while the host
        // settles; null while no such notification or content intent exists.
        val tap = { notifications.getNotification(NotificationController.notificationId)?.contentIntent?.let { shadowOf(it).savedIntent } }
        // Waits, up to idleUntil's 60 s, until the notification's tap asks for the location
        // permission and not for another action.
        idleUntil { tap()?.action == "yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" }
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Recorded by the system request that the rationale's Next button brings; it must name
        // fine, then coarse location.
        val request = shadowOf(opened).lastRequestedPermission
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertArrayEquals(permissions, request.requestedPermissions)
        // The grant makes later permission checks pass; the activity's result callback is then
        // called directly with both granted.
        shadowOf(app).grantPermissions(*permissions)
        opened.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // Lets the work posted by the callback run before the monitor is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(service.isMonitoring)
    }
}
