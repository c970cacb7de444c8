/*
 * Checks two settings screens. The first is the Advanced screen's preference fragment, looked up
 * as the activity's current fragment once the host has loaded and then queried by preference key.
 * The second is the location weather settings, started with a plain intent that carries no extras.
 * Its ListView must hold exactly two rows, whose title views read Current weather and Weather
 * forecast.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.preference.Preference
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class AdvancedAndLocationWeatherSettingsTest {

    @Test
    fun theAdvancedAndTheLocationWeatherSettingsListTheirRows() {
        // Advanced, as the settings open it.
        val advanced = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        // The fragment is looked up only after idleUntil sees the host loaded and the main looper
        // has been drained.
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Advanced", advanced.title)
        val fragment = advanced.currentFragment as AdvancedActivity.AdvancedSettingsFragment
        assertEquals("Send report", fragment.findPreference<Preference>("send_report")!!.title)

        // The location's weather settings, as the weather settings open them: a row for the
        // current weather and one for the forecast, each naming its provider.
        val intent = Intent(ApplicationProvider.getApplicationContext(), LocationWeatherSettingsActivity::class.java)
        val activity = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<ListView>(R.id.list)
        assertEquals(2, list.adapter.count)
        // getChildAt reads laid-out row views, which exist only because setup and the idle above
        // have laid the list out; the adapter count alone would not expose the titles.
        val first = list.getChildAt(0)
        assertEquals("Current weather", first.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Weather forecast", list.getChildAt(1).findViewById<TextView>(R.id.title).text.toString())
    }
}
