package yo.widget

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ongoing.notification.NotificationController

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    /** The host loads on background threads too: idles the main looper until [done] or 10 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun afterBootTheOngoingNotificationIsShown() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(0, notifications.allNotifications.size)
        // The system sends the boot broadcast to the receiver the manifest declares for it.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { notifications.getNotification(NotificationController.notificationId) != null }
        assertNotNull(notifications.getNotification(NotificationController.notificationId))
    }
}
