package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.startMainWindow
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

/** The organizer's "Photos": a photo from the gallery for a new landscape. */
@RunWith(RobolectricTestRunner::class)
class PritaVanPhotosTest : WithLocalServer() {
    /** Idles the main looper in 50-ms steps, as long in real time, until [done] or 120 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(120_000, 50, 50, done)

    @Test
    fun photosStartsThePhotoPickerAndThePickedPhotoOpensInThePhotoEditor() {
        val activity = startMainWindow { it.mainWindow.isPreloaded }.get()
        val organizer = openOrganizer { activity.currentFragment as MainFragment }

        // The gallery button of "Create landscape from your photo" ("Photos") starts the photo picker.
        var gallery: View? = null
        idleUntil { gallery = findView(organizer.requireView()) { it.id == R.id.gallery_button && it.isShown }; gallery != null }
        gallery!!.performClick()
        var picker: ShadowActivity.IntentForResult? = null
        idleUntil { picker = shadowOf(activity).nextStartedActivityForResult; picker != null }
        assertEquals(Intent.ACTION_PICK, picker!!.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        // The gallery's photo opens in the photo editor.
        val photo = photo(activity)
        shadowOf(activity).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(photo))
        var editor: ShadowActivity.IntentForResult? = null
        idleUntil { editor = shadowOf(activity).nextStartedActivityForResult; editor != null }
        assertEquals(photo, editor!!.intent.data)
        assertNotNull(openPhotoEditor(editor!!.intent).findViewById<ImageView>(R.id.image).drawable)
    }
}
