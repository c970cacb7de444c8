/*
 * Posts two warning notifications, sends the cancel broadcast straight to
 * CancelNotificationReceiver and idles the main looper so the receiver runs. Only id 33 may
 * remain, so the receiver has to take down 32 and leave the other warning in place.
 */
package yo.notification.rain

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.postWarnings

@RunWith(RobolectricTestRunner::class)
class CancelNotificationReceiverTest {

    @Test
    fun theCancelAlarmRemovesTheRainNotificationOnly() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = postWarnings(context, 32, 33)

        // The alarm that RainNotificationController sets fires this broadcast at noon.
        context.sendBroadcast(Intent(context, CancelNotificationReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()

        val left = shadowOf(manager).activeNotifications.map { it.id }
        assertEquals(listOf(33), left)
    }
}
