package yo.notification.rain

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
class CheckAlarmReceiverTest {

    /** The host loads on background threads too: idles the main looper until [done] or 60 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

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
