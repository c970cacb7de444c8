/*
 * Opens the daydream settings, waits for the host to load, and checks that the sound bar exists
 * and that the night_mode switch starts at the stored night mode. A click flips the switch, and
 * pausing the activity must leave the stored mode flipped.
 */
package yo.daydream

import android.os.Looper
import android.widget.SeekBar
import androidx.preference.SwitchPreferenceCompat
import app.startup.Host
import options.JsonErrorMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class DreamSettingsActivityTest {

    @Test
    fun theDaydreamSettingsShowTheSoundBarAndSaveNightModeOnLeaving() {
        val controller = Robolectric.buildActivity(DreamSettingsActivity::class.java).setup()
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertNotNull(activity.findViewById<SeekBar>(R.id.seekBar))

        val fragment = activity.currentFragment as DreamSettingsActivity.SettingsFragment
        val nightMode = fragment.findPreference<SwitchPreferenceCompat>("night_mode")!!
        // Read before the click, so the test holds whichever mode is stored when it starts.
        val before = JsonErrorMapper.isNightMode
        assertEquals(before, nightMode.isChecked)
        nightMode.performClick()
        controller.pause()

        assertEquals(!before, JsonErrorMapper.isNightMode)
    }
}
