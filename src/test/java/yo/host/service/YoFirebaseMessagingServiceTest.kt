package yo.host.service

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class YoFirebaseMessagingServiceTest : WithLocalServer() {
    @Test
    fun aPushDeliveredBeforeTheHostLoadsIsShownOnceItHasLoaded() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The system makes the service and hands it the message; nothing of the app has been opened.
        val service = Robolectric.buildService(YoFirebaseMessagingService::class.java).create().get()
        assertFalse(Host.isHostLoaded())
        service.onMessageReceived(RemoteMessage(mapOf("locationId" to "gn:3067696"), RemoteMessage.Notification("Snow in Prague", "Up to 10 cm tomorrow", null)))
        idleUntil { notifications.getNotification(20) != null }
        assertTrue(Host.isHostLoaded())
        val shown = shadowOf(notifications.getNotification(20))
        assertEquals("Snow in Prague", shown.contentTitle)
        assertEquals("Up to 10 cm tomorrow", shown.contentText)
        assertEquals("gn:3067696", shadowOf(notifications.getNotification(20).contentIntent).savedIntent.getStringExtra("locationId"))
    }
}
