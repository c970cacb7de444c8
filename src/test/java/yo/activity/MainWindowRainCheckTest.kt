package yo.activity

import android.app.Notification
import android.app.NotificationManager
import app.core.DebugFlags
import app.startup.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class MainWindowRainCheckTest : WithLocalServer() {
    /** Idles the main looper in 50-ms steps, as long in real time, until [done] or 120 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(120_000, 50, 50, done)

    @Test
    fun theRainCheckPostsItsNotificationForAPlaceWithRainAhead() {
        val activity = startMainWindow { it.mainLocationInfo != null }.get()
        // The rain check's weather download waits for a validated network.
        setValidatedNetwork(activity)
        // The debug menu's rain check (it runs at any hour) for the home the start finds, London,
        // where the server has rain every day.
        DebugFlags.verboseLogging = true
        Host.rainNotificationController.runTestCheck()
        DebugFlags.verboseLogging = false
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(32) != null }
        // (Just after midnight, a current weather of the day before is named with the new day's forecast rain after it.)
        val title = notifications.getNotification(32)!!.extras.getString(Notification.EXTRA_TITLE)!!
        assertTrue(title, title.startsWith("Rain expected"))
    }
}
