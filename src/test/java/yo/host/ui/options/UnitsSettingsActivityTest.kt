/*
 * Walks the units settings. The unit system list is set to metric, which makes the temperature row
 * read c, and the temperature is then set to f, which turns the current system into a custom one.
 * A local idleUntil polls the main looper, and choose mimics the list dialog. After the activity
 * is paused, the options file is polled for a customUnitSystem entry, and its text is checked for
 * custom being selected with f among the units.
 */
package yo.host.ui.options

import android.os.Looper
import app.startup.Host
import app.units.UnitSystems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UnitsSettingsActivityTest {

    /**
     * Tries up to 1200 rounds of 50 ms, about a minute. It returns without failing on timeout,
     * leaving the assertions that follow to fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        // The host's start and the options' save run on worker threads as well as the main looper.
        for (i in 0 until 1200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun metricThenFahrenheitLeavesTheCustomUnitSystemWithFahrenheitAndSavesIt() {
        val controller = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup()
        idleUntil { Host.isHostLoaded() }
        val fragment = controller.get().currentFragment as UnitsSettingsActivity.UnitsSettingsFragment
        val system = fragment.findPreference<CustomListPreference>("unit_system")!!
        val temperature = fragment.findPreference<CustomListPreference>("temperature")!!
        assertEquals("Temperature", temperature.title)

        // What the list's dialog does with the chosen entry.
        val choose = { pref: CustomListPreference, value: String -> if (pref.callChangeListener(value)) pref.value = value }
        choose(system, "metric")
        assertEquals("metric", UnitSystems.getCurrent().getId())
        // The rows follow the unit system.
        assertEquals("c", temperature.value)
        // Moving temperature away from metric's c makes UnitSystems.getCurrent() custom, and the
        // unit system list then reads custom too.
        choose(temperature, "f")
        controller.pause()

        assertEquals("custom", UnitSystems.getCurrent().getId())
        assertEquals("f", UnitSystems.getCurrent().getUnit("temperature"))
        assertEquals("custom", system.value)
        val file = File(YoModel.options.path)
        idleUntil { file.exists() && file.readText().contains("\"customUnitSystem\"") }
        val saved = file.readText()
        assertTrue(saved, saved.contains("\"selected\":\"custom\"") && saved.contains("\"f\""))
    }
}
