/*
 * Checks that the wallpaper settings' landscape import closes its progress dialog when the picked
 * file cannot be read. The landscape preference starts the organizer for a result. The test
 * answers with a content URI whose registered stream throws on its first read, then waits for the
 * latest dialog to be dismissed.
 */
package yo.wallpaper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.preference.Preference
import app.startup.Host
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.activity.idleUntil

@RunWith(RobolectricTestRunner::class)
class WallpaperLandscapeImportTest {

    @Test
    fun aLandscapeFileThatFailsToImportClosesTheProgressDialog() {
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        idleUntil { Host.isHostLoaded() }
        // Runs what is still queued on the main looper, so the settings fragment is in place
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val fragment = activity.currentFragment as WallpaperSettingsActivity.SettingsFragment
        fragment.findPreference<Preference>("landscape")!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult

        // The organizer hands back a landscape file that cannot be read.
        val file = Uri.parse("content://yo.test.files/land.yla")
        shadowOf(activity.contentResolver).registerInputStream(file, object : InputStream() {
            // Every read throws, so the import fails as soon as it reads from the file.
            override fun read(): Int = throw IOException("The file is gone")
        })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", file.toString()))
        // The latest dialog after the result is delivered is the import's progress dialog; it must
        // be showing before the wait for it to close.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        idleUntil(30_000) { !dialog.isShowing }
        assertFalse(dialog.isShowing)
    }
}
