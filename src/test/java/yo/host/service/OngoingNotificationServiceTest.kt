package yo.host.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ongoing.notification.NotificationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import app.startup.Host

@RunWith(RobolectricTestRunner::class)
class OngoingNotificationServiceTest {

    /** The host loads on background threads too: idles the main looper until [done] or 10 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theServiceRunsInTheForegroundWithTheOngoingNotification() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // From API 34 the service's location type needs background and fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1).get()
        assertTrue(OngoingNotificationService.running)
        assertEquals(NotificationController.notificationId, shadowOf(service).lastForegroundNotificationId)

        // Once the host has loaded, the placeholder gives way to the real notification.
        idleUntil { Host.isHostLoaded() && Host.notificationController!!.isRunning }
        assertTrue(Host.notificationController!!.isRunning)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(notifications.getNotification(NotificationController.notificationId) != null)
    }
}
