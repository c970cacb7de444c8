/*
 * Checks that the rain check's alarm follows the rain notification option in a build that does not
 * track the screen state. Choosing a home and applying the location manager must set an alarm
 * aimed at CheckAlarmReceiver; disabling the rain notification and applying the options must
 * remove it.
 */
package yo.notification.rain

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.flags.AppBuildInfo
import app.options.NotificationOptions
import app.startup.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class RainCheckAlarmCancelTest {

    @Test
    fun turningTheRainNotificationOffCancelsItsCheckAlarmInABuildThatDoesNotFollowTheScreen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Set before the host starts loading.
        AppBuildInfo.trackScreenState = false
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        // Scans every scheduled alarm and matches the target component of its saved PendingIntent,
        // so alarms for other receivers do not count.
        val checkAlarmSet = {
            shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .any { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }
        }
        // The user chooses a home: the daily rain check's alarm is set.
        YoModel.locationManager.setFixedHomeId("2640729")
        YoModel.locationManager.apply()
        // Each change is applied first, and each wait allows up to 10 s for the alarm list to
        // follow.
        idleUntil(10_000) { checkAlarmSet() }
        assertTrue(checkAlarmSet())

        // The user turns the rain notification off in the notification settings.
        NotificationOptions.rain.isEnabled = false
        YoModel.options.apply()
        idleUntil(10_000) { !checkAlarmSet() }
        assertFalse(checkAlarmSet())
    }
}
