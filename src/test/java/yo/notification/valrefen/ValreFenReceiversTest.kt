/*
 * Covers both receivers of the temperature leap notification. A broadcast to its
 * CheckAlarmReceiver, in a non-debug build, must enqueue unique work named
 * temperature_change_check; a broadcast to its CancelNotificationReceiver must remove warning 33
 * and keep 32.
 */
package yo.notification.valrefen

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import app.flags.AppBuildInfo
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.activity.postWarnings

@RunWith(RobolectricTestRunner::class)
class ValreFenReceiversTest {

    @Test
    fun theCheckAlarmQueuesTheLeapCheckAndTheCancelAlarmTakesTheLeapNotificationDown() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The unique work is queried on each call, so the wait sees work enqueued after the
        // broadcast; any state counts.
        val checks = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("temperature_change_check").get() }
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        // A release build queues the leap check too.
        AppBuildInfo.debugEnabled = false
        // The alarm that ValreFenNotificationController sets for the next check.
        context.sendBroadcast(Intent(context, CheckAlarmReceiver::class.java))
        idleUntil { checks().isNotEmpty() }
        assertTrue(checks().isNotEmpty())

        val manager = postWarnings(context, 32, 33)
        // The alarm set when the leap notification is shown, for the next morning.
        context.sendBroadcast(Intent(context, CancelNotificationReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        // The mirror of the rain receiver's test: here 33 goes and 32 stays.
        assertEquals(listOf(32), shadowOf(manager).activeNotifications.map { it.id })
    }
}
