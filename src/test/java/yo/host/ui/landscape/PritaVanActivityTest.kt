/*
 * Starts the organizer activity with the TV screen's extras once the host has loaded, then checks
 * three stages against the local server in order: the category list shows the built-in categories,
 * the showcase groups at the bottom fill with three thumbnailed Nature landscapes, and My
 * landscapes' Restore opens the storage wizard. Each stage polls by idling the main looper and
 * sleeping 50 ms, because the content arrives in real time and not only from queued looper work.
 * Rows are read from the recycler's attached children only, so a row must be scrolled into view
 * before it can be found.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.loadHost
import yo.activity.shows
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class PritaVanActivityTest : WithLocalServer() {
    @Test
    fun theOrganizerOpenedAsTheTvScreenOpensItShowsItsCategoriesAndTheServersShowcaseAndItsRestoreShowsTheStorageWizard() {
        // The organizer is opened from the running app: the host's start has finished.
        loadHost()
        // The extras TvFragment.openPritaVanActivity puts.
        val intent = Intent(ApplicationProvider.getApplicationContext(), PritaVanActivity::class.java)
            .putExtra("openEnabled", false)
            .putExtra("selectedLandscapeId", null as String?)
            .putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
        // setup() runs create, start and resume, so the views exist when it returns.
        val activity = Robolectric.buildActivity(PritaVanActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.category_list)
        var titles = emptyList<String>()
        // Up to 600 tries of 50 ms, about 30 s of real time; if the titles stay empty the loop
        // just ends and the assertion below fails with the empty list as its message.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            // A child without a title view is dropped by mapNotNull.
            titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }
            if (titles.isNotEmpty()) break
            Thread.sleep(50)
        }
        // The built-in landscapes and the random landscape (before any random one has come) among them.
        assertTrue(titles.toString(), titles.containsAll(listOf("Live landscapes", "Random landscape")))
        assertFalse(activity.isFinishing)

        // The showcase's groups come last, each with its landscapes and the thumbnails the server makes.
        var rows = emptyMap<String, RecyclerView>()
        // Null for an index that is not attached or for a drawable that is not a bitmap, such as
        // the placeholder shape.
        fun thumbnail(row: RecyclerView?, i: Int) = (row?.getChildAt(i)?.findViewById<ImageView>(R.id.photo)?.drawable as? BitmapDrawable)?.bitmap
        // Up to 1200 tries, about 60 s; each try scrolls to the last item again, because the item
        // count can grow as the showcase arrives.
        for (i in 0 until 1200) {
            list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }
            shadowOf(Looper.getMainLooper()).idle()
            // Only rows holding a nested list are groups; they are keyed by title, so of two
            // attached groups with one title only the later is kept.
            rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.list) != null }
                .associate { it.findViewById<TextView>(R.id.title).text.toString() to it.findViewById<RecyclerView>(R.id.list) }
            // Stops once Nature has three attached cards, each with a bitmap thumbnail.
            if (rows["Nature"]?.childCount == 3 && (0 until 3).all { thumbnail(rows["Nature"], it) != null }) break
            Thread.sleep(50)
        }
        // (a thumbnail not loaded shows the placeholder shape, not a bitmap)
        assertTrue(rows.keys.toString(), rows.keys.containsAll(listOf("London", "New York", "Nature")))
        assertEquals(3, rows["Nature"]!!.childCount)
        assertTrue((0 until 3).all { thumbnail(rows["Nature"], it) != null })

        // My landscapes' Restore, with no storage folder given yet: the storage wizard shows its dialog.
        list.scrollToPosition(0)
        // Lets the scroll lay out the top rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle()
        // firstNotNullOf throws if no attached row holds the text.
        val restore = (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findText("Restore...") }
        restore.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Storage", shadowOf(dialog).title.toString())
    }

    /**
     * Collects this view and its descendants whose text contains text, ignoring case, and returns
     * the first, or null when none match.
     */
    private fun View.findText(text: String): View? =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
}
