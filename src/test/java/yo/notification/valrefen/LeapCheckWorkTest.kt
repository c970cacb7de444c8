package yo.notification.valrefen

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.core.DebugFlags
import app.flags.AppBuildInfo
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.activity.setValidatedNetwork
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LeapCheckWorkTest : WithLocalServer() {
    /** Idles the main looper, its clock moving on, until [done] or 60 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(60_000, 100, 10, done)

    @Test
    fun aLeapCheckRunsItsWorkChainAndPostsTheLeapNotificationAndAFailedCheckIsRescheduled() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The device's network is validated, as the work's network constraint requires.
        setValidatedNetwork(context)
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        // The debug menu's check of the selected place: the server's Innsbruck leaps 8 degrees a day.
        YoModel.locationManager.selectLocation("gn:2775220")
        AppBuildInfo.debugEnabled = true
        DebugFlags.manualCheckAllowed = true
        val controller = Host.valreFenNotificationController
        controller.requestManualCheck()
        val states = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("temperature_change_check").get().map { it.state } }
        idleUntil { states().size == 2 && states().all { it.isFinished } }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), states())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(33)
        // Its warming or cooling icon, and its view.
        assertNotNull(notification.smallIcon.loadDrawable(context))
        val view = notification.contentView.apply(context, FrameLayout(context))
        assertTrue(view.findViewById<TextView>(R.id.bottom).text.isNotEmpty())

        // Once the manual check has ended, an automatic check is refused (no home is set), so the
        // chain fails: the weather worker's failure path sets the next check's alarm, on the
        // model's thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val checkAlarms = {
            shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .filter { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }
        }
        assertTrue(checkAlarms().isEmpty())
        controller.onAlarm()
        idleUntil { states().all { it.isFinished } && checkAlarms().isNotEmpty() }
        assertEquals(listOf(WorkInfo.State.FAILED, WorkInfo.State.FAILED), states())
        assertEquals(1, checkAlarms().size)
    }
}
