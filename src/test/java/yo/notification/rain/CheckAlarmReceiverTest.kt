/*
 * Loads the host, sets a fixed home, then fires CheckAlarmReceiver directly and waits until
 * GeneralOptions.lastRainCheckGmt moves off zero. The zero check before the broadcast is the
 * precondition: with no check recorded yet, any positive value afterward was written by this
 * alarm.
 */
package yo.notification.rain

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.activity.idleUntil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
class CheckAlarmReceiverTest {

    @Test
    fun theFirstRainCheckAlarmRecordsTheCheckTime() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        // The rain check follows the home the user chose.
        YoModel.locationManager.setFixedHomeId("2640729")
        assertEquals(0L, GeneralOptions.lastRainCheckGmt)

        context.sendBroadcast(Intent(context, CheckAlarmReceiver::class.java))
        idleUntil { GeneralOptions.lastRainCheckGmt != 0L }
        assertTrue(GeneralOptions.lastRainCheckGmt > 0L)
    }
}
