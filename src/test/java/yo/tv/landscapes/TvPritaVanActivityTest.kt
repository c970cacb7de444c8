/*
 * Checks that the landscape picker still returns a pick after it is recreated, as after a
 * configuration change. It is opened on a television configuration with the extras of a
 * landscape-selection request. The host must be loaded first. The list fills in asynchronously, so
 * the test polls the view tree for the "Experiment" label, clicks it and expects the picker to
 * finish with RESULT_OK.
 */
package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.loadHost
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPritaVanActivityTest : WithLocalServer() {
    @Test
    fun theLandscapePickerRecreatedAfterAConfigurationChangeStillReturnsThePickedLandscape() {
        loadHost()
        // The extras TvFragment.openPritaVan puts.
        val intent = Intent(ApplicationProvider.getApplicationContext(), TvPritaVanActivity::class.java)
            .putExtra("openEnabled", false)
            .putExtra("selectedLandscapeId", null as String?)
            .putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
        // recreate() destroys the first instance and builds a new one from its saved state, so the
        // search, click and result all run against the rebuilt activity.
        val picker = Robolectric.buildActivity(TvPritaVanActivity::class.java, intent).setup().recreate().get()
        val experiment = { findView(picker.window.decorView) { it is android.widget.TextView && it.text.toString() == "Experiment" } }
        idleUntil(30_000) { experiment() != null }
        (experiment()!!.parent as View).performClick()
        idleUntil(10_000) { picker.isFinishing }
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
    }
}
