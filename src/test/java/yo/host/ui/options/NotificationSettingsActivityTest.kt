/*
 * Drives the notification settings fragment. A click on the ongoing notification switch must flip
 * both its check mark and NotificationOptions.isEnable, whatever value they started with. The
 * umbrella switch, enabled and on for a fresh install, is then turned off. After the activity is
 * paused, the options file at YoModel.options.path is polled until it holds both a notification
 * key and a rain key. The notification node is then parsed with kotlinx.serialization and read
 * back through NotificationOptions.readJson to show the rain option stays off.
 */
package yo.host.ui.options

import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import app.options.NotificationOptions
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import yo.activity.idleUntil
import yo.lib.mp.model.YoModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsActivityTest {

    @Test
    fun aTapOnTheOngoingNotificationSwitchSavesTheOptionAndAWarningSwitchTurnsOffOnAFreshInstall() {
        // The controller is kept so the activity can be paused after the umbrella click.
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        val activity = controller.get()
        // The host's start loads on worker threads as well as the main looper.
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.currentFragment as NotificationSettingsActivity.NotificationSettingsFragment
        val show = fragment.findPreference<SwitchPreferenceCompat>("show")!!
        assertEquals("Ongoing notification", show.title)
        // The starting value is read rather than assumed, so the test holds whichever way the
        // option was set before.
        val before = NotificationOptions.isEnable
        assertEquals(before, show.isChecked)

        show.performClick()

        assertEquals(!before, show.isChecked)
        assertEquals(!before, NotificationOptions.isEnable)
        assertFalse(activity.isFinishing)

        // No rain warning has been posted yet, so its channel is not made yet.
        val umbrella = fragment.findPreference<SwitchPreferenceCompat>("umbrella")!!
        assertTrue(umbrella.isEnabled && umbrella.isChecked)
        umbrella.performClick()
        controller.pause()
        assertFalse(NotificationOptions.rain.isEnabled)

        // The saved options, loaded again, keep it off.
        val file = File(YoModel.options.path)
        // Tries up to 1200 rounds of 50 ms, about a minute. If the file never appears, the
        // readText below throws.
        for (i in 0 until 1200) {
            if (file.exists() && file.readText().let { it.contains("\"notification\"") && it.contains("\"rain\"") }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // A new start reads the options' notification node.
        NotificationOptions.readJson(Json.parseToJsonElement(file.readText()).jsonObject["notification"]?.jsonObject)
        assertFalse(NotificationOptions.rain.isEnabled)
    }
}
