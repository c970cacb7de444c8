package yo.host.ui.landscape

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.loadHost
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

/** The organizer's My landscapes, with a landscape that the photo editor saved. */
@RunWith(RobolectricTestRunner::class)
class PritaVanMyLandscapesTest : WithLocalServer() {
    /** The organizer as the TV screen opens it, for the landscape [selected]. */
    private fun openOrganizer(selected: String?): PritaVanActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), PritaVanActivity::class.java)
            .putExtra("openEnabled", false).putExtra("selectedLandscapeId", selected)
            .putExtra("extra_open_camera_enabled", false).putExtra("extra_landscape_selection_mode", true)
        return Robolectric.buildActivity(PritaVanActivity::class.java, intent).setup().get()
    }

    @Test
    fun theLandscapeSavedByTheEditorShowsInMyLandscapesAndIsSharedAndDeletedInActionMode() {
        loadHost()
        // A photo browsed in the organizer is saved by the photo editor as a new landscape.
        val first = openOrganizer(null)
        val (_, editor) = saveBrowsedPhoto(first, first.supportFragmentManager.fragments.filterIsInstance<PritaVanFragment>().first())
        val landscapeId = shadowOf(editor).resultIntent.getStringExtra("landscapeId")!!
        shadowOf(first).clearNextStartedActivities()
        val file = File(Uri.parse(landscapeId).path!!)
        assertTrue(file.exists())

        // The organizer opened for it: My landscapes holds it alone, with its thumbnail.
        val organizer = openOrganizer(landscapeId)
        val list = organizer.findViewById<RecyclerView>(R.id.category_list)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title)?.text?.toString() == "My landscapes" }.findViewById<RecyclerView>(R.id.list)
        fun thumbnail() = (row().getChildAt(0)?.findViewById<ImageView>(R.id.photo)?.drawable as? BitmapDrawable)?.bitmap
        idleUntil(30_000) { thumbnail() != null }
        assertEquals(1, row().childCount)
        assertNotNull(thumbnail())

        // A long click starts action mode; its Share sends the landscape's file.
        fun action(title: String): View? = findView(organizer.window.decorView) { it is ActionMenuItemView && it.isShown && it.text.toString() == title }
        assertTrue(row().getChildAt(0).performLongClick())
        shadowOf(Looper.getMainLooper()).idle()
        action("Share")!!.performClick()
        idleUntil(10_000) { shadowOf(organizer).peekNextStartedActivity() != null }
        val send = shadowOf(organizer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // (files/landscape/ is the file provider's "landscapes")
        assertEquals("content://yo.app.fileprovider/landscapes/my/${file.name}", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // Again in action mode, Delete asks about the landscape by its name, and Yes deletes its file.
        assertTrue(row().getChildAt(0).performLongClick())
        shadowOf(Looper.getMainLooper()).idle()
        action("Delete")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete landscape \"p1\"?", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(10_000) { !file.exists() }
        assertFalse(file.exists())
    }
}
