package yo.host.ui.options

import android.os.Looper
import androidx.preference.Preference
import app.startup.Host
import app.units.UnitSystems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun theSettingsListTheirScreensAndOpenTheUnits() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The host's start loads on worker threads as well as the main looper.
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.currentFragment as SettingsActivity.PreferencesFragment
        val units = fragment.findPreference<Preference>("units")!!
        assertEquals("Units", units.title)
        assertEquals(UnitSystems.describeUnits(), units.summary)
        // Outside debug mode the Debug row is disabled.
        assertFalse(fragment.findPreference<Preference>("debug")!!.isEnabled)

        // A tap on the row.
        units.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UnitsSettingsActivity::class.java.name, started.component!!.className)

        // The Debug screen's lists, which it fills only with the debug flags on, stay disabled:
        // a tap opens no list without entries.
        val debug = Robolectric.buildActivity(DebugSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val debugFragment = debug.currentFragment as DebugSettingsActivity.DebugSettingsFragment
        for (key in listOf("geo_location_monitor", "minimal_hours_to_fill_screen")) {
            debugFragment.findPreference<Preference>(key)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
