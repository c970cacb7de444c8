package yo.widget

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ongoing.notification.NotificationController
import sound.ambient.AlarmStorage
import yo.activity.idleUntil

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test
    fun afterBootTheOngoingNotificationIsShownAndTheNextAlarmIsScheduledAgain() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(0, notifications.allNotifications.size)
        // An alarm stored before the boot, whose ring the system forgot (half a day off, so its ring
        // is the same after the boot).
        val values = ContentValues()
        values.put("hour", (java.time.LocalTime.now().hour + 12) % 24)
        values.put("minutes", 30)
        values.put("daysofweek", 0)
        values.put("enabled", 1)
        AlarmStorage.insert(values)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val ring = alarms.peekNextScheduledAlarm()!!
        context.getSystemService(AlarmManager::class.java).cancel(ring.operation)
        assertNull(alarms.peekNextScheduledAlarm())
        // The system sends the boot broadcast to the receiver the manifest declares for it.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { notifications.getNotification(NotificationController.notificationId) != null }
        assertNotNull(notifications.getNotification(NotificationController.notificationId))
        assertEquals(ring.triggerAtTime, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
