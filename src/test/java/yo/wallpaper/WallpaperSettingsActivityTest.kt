/*
 * Checks the wallpaper settings as the system opens them, without the in-app extra. Once the host
 * is loaded, the landscape preference has a summary and the in-app-only item is absent. A flipped
 * parallax switch must reach WallpaperOptions when the activity pauses.
 */
package yo.wallpaper

import android.os.Looper
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.options.WallpaperOptions
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil

@RunWith(RobolectricTestRunner::class)
class WallpaperSettingsActivityTest {

    @Test
    fun theWallpaperSettingsShowTheHomeLandscapeAndSaveTheirSwitchesOnLeaving() {
        // Opened by the system's wallpaper picker (no "inApp" extra).
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().currentFragment as WallpaperSettingsActivity.SettingsFragment
        assertTrue(fragment.findPreference<Preference>("landscape")!!.summary!!.isNotEmpty())
        // "Set As Wallpaper" is for the in-app entry only.
        assertNull(fragment.findPreference<Preference>("set_as_wallpaper"))

        val parallax = fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!
        // The stored option is read before the click, so the test holds for either starting state
        // of the switch.
        val before = WallpaperOptions.parallax.isEnabled
        assertEquals(before, parallax.isChecked)
        parallax.performClick()
        // Pausing stands for leaving the screen; the flipped value must already be in
        // WallpaperOptions by then.
        controller.pause()

        assertEquals(!before, WallpaperOptions.parallax.isEnabled)
    }
}
