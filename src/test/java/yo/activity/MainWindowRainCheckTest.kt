package yo.activity

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.core.DebugFlags
import app.debug.MainFragment
import app.startup.Host
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import yo.lib.mp.model.server.LocalServerRule

@RunWith(RobolectricTestRunner::class)
class MainWindowRainCheckTest {
    companion object {
        @JvmField @ClassRule val server = LocalServerRule()
    }

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 2400) {
            if (done()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun theRainCheckPostsItsNotificationForAPlaceWithRainAhead() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = { activity.currentFragment as MainFragment }
        idleUntil { Host.isHostLoaded() && runCatching { main().mainLocationInfo }.getOrNull() != null }
        // The rain check's weather download waits for a validated network.
        val network = activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
        shadowOf(network).networkCallbacks.forEach { it.onCapabilitiesChanged(network.activeNetwork!!, capabilities) }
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
