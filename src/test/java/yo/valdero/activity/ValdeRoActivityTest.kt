/*
 * Runs the landscape organizer and photo editor together. A photo written to the cache is handed
 * to the organizer as a browse result, and the organizer starts the editor for a new photo. The
 * editor's apply item saves a landscape, and the organizer returns that landscape's id as its
 * selection. Activities started for a result are only recorded by Robolectric, so the test builds
 * the editor from the recorded intent and feeds its result back to the organizer by hand.
 */
package yo.valdero.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import app.core.ReadyCallback
import app.startup.Host
import mirivo.EditorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import yo.app.R
import yo.host.ui.landscape.PritaVanActivity
import yo.host.ui.landscape.PritaVanFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ValdeRoActivityTest {
    /**
     * Idles the main looper and checks the condition up to 1200 times, sleeping 50 ms between
     * tries, which is about a minute in all. It returns quietly on timeout, so a stalled step
     * shows up as the next assertion failing.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 1200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun aPhotoBrowsedInTheOrganizerIsSavedAsANewLandscapeThatTheOrganizerSelects() {
        // The callback does nothing; the test needs only the host loaded, which the next line
        // waits for.
        Host.startupGate.whenReady(ReadyCallback {})
        waitFor { Host.isHostLoaded() }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val photo = File(context.cacheDir, "photo.jpg")
        // A 40×30 solid blue bitmap saved as JPEG at quality 90 gives the editor a small but valid
        // image file.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val organizer = Robolectric.buildActivity(PritaVanActivity::class.java, Intent(context, PritaVanActivity::class.java).putExtra("selectedLandscapeId", null as String?)).setup().get()
        var fragment: PritaVanFragment? = null
        // The fragment is added asynchronously, so the loop rereads the fragment list until one
        // has a view; the var keeps the last find for the calls that follow.
        waitFor { fragment = organizer.supportFragmentManager.fragments.filterIsInstance<PritaVanFragment>().firstOrNull(); fragment?.view != null }
        // The "Browse" document picker hands back an image file.
        fragment!!.onActivityResult(4, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val request = shadowOf(organizer).nextStartedActivityForResult
        assertEquals(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO, request.intent.action)

        // The recorded intent is copied into a new Intent before the editor is built from it.
        val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(request.intent)).setup().get()
        // The rotate step shows the photo, then its Next button opens the sky editor.
        waitFor { editor.findViewById<ImageView>(R.id.image)?.drawable != null }
        editor.findViewById<Button>(R.id.button).performClick()
        // Waits for both the sky editor's view and the loaded photo data before the apply item is
        // selected.
        waitFor { (editor.getCurrentFragment() as? EditorFragment)?.view != null && editor.getPhotoData()?.photo != null }
        (editor.getCurrentFragment() as EditorFragment).onOptionsItemSelected(RoboMenuItem(R.id.apply))
        waitFor { editor.isFinishing }

        val editorResult = shadowOf(editor)
        assertEquals(Activity.RESULT_OK, editorResult.resultCode)
        val landscapeId = editorResult.resultIntent.getStringExtra("landscapeId")!!
        // The id is a URI whose path names the saved landscape file; a nonzero length shows the
        // save wrote data, and the id itself is the failure message.
        assertTrue(landscapeId, File(Uri.parse(landscapeId).path!!).length() > 0)
        // Handing the editor's code and intent to the organizer stands in for the system
        // delivering the result, which lets the organizer finish with the new id.
        shadowOf(organizer).receiveResult(request.intent, editorResult.resultCode, editorResult.resultIntent)
        waitFor { organizer.isFinishing }
        assertEquals(landscapeId, shadowOf(organizer).resultIntent.getStringExtra("selectedLandscapeId"))
    }
}
