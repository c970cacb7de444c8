package yo.host.ui.landscape

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.core.ReadyCallback
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class PritaVanActivityTest {

    @Test
    fun theOrganizerOpenedAsTheTvScreenOpensItShowsItsCategoriesAndItsRestoreShowsTheStorageWizard() {
        // The organizer is opened from the running app: the host's start has finished.
        Host.startupGate.whenReady(ReadyCallback {})
        for (i in 0 until 200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The extras TvFragment.openPritaVanActivity puts.
        val intent = Intent(ApplicationProvider.getApplicationContext(), PritaVanActivity::class.java)
            .putExtra("openEnabled", false)
            .putExtra("selectedLandscapeId", null as String?)
            .putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
        val activity = Robolectric.buildActivity(PritaVanActivity::class.java, intent).setup().get()
        var titles = emptyList<String>()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            val list = activity.findViewById<RecyclerView>(R.id.category_list)
            titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }
            if (titles.isNotEmpty()) break
            Thread.sleep(50)
        }
        // The built-in landscapes and the random landscape (before any random one has come) among them.
        assertTrue(titles.toString(), titles.containsAll(listOf("Live landscapes", "Random landscape")))
        assertFalse(activity.isFinishing)

        // My landscapes' Restore, with no storage folder given yet: the storage wizard shows its dialog.
        val list = activity.findViewById<RecyclerView>(R.id.category_list)
        val restore = (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findText("Restore...") }
        restore.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Storage", shadowOf(dialog).title.toString())
    }

    private fun View.findText(text: String): View? =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
}
