package yo.notification.rain

import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.core.DebugFlags
import app.startup.Host
import org.junit.Assert.assertEquals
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
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class RainCheckWorkTest : WithLocalServer() {
    /** Idles the main looper, its clock moving on, until [done] or 60 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(60_000, 100, 10, done)

    @Test
    fun aRainCheckRunsItsWorkChainAndPostsTheRainNotification() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Someone at the home reports rain: the server's current weather there is rain.
        val report = URL("http://server.test/cgi-bin/wimo/server/index.pl").openConnection() as HttpURLConnection
        report.requestMethod = "POST"
        report.doOutput = true
        report.outputStream.use { it.write("weather=rain&locationId=2640729&utc_observed=${Instant.now()}".toByteArray()) }
        assertEquals(200, report.responseCode)
        // The device's network is validated, as the work's network constraint requires.
        setValidatedNetwork(context)
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        YoModel.locationManager.setFixedHomeId("2640729")
        // The debug menu's check: the weather update work, then the notification work.
        DebugFlags.verboseLogging = true
        Host.rainNotificationController.runTestCheck()
        val states = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("rain_check").get().map { it.state } }
        idleUntil { states().size == 2 && states().all { it.isFinished } }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), states())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(32)
        val view = notification.contentView.apply(context, FrameLayout(context))
        assertTrue(view.findViewById<TextView>(R.id.top).text.isNotEmpty())
    }
}
