/*
 * Opens the landscape card straight from an intent built from LandscapeBundleFactory's bundle for
 * the native village item, then hands the fragment a photo editor result naming another landscape.
 * loadHost runs before the activity is built. Idling the main looper after setup and again after
 * the result lets queued main-thread work finish before isFinishing and the result code 13 are
 * read.
 */
package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.pritavan.LandscapeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pritavan.LandscapeBundleFactory
import yo.activity.loadHost

@RunWith(RobolectricTestRunner::class)
class LandscapeCardEditResultTest {

    @Test
    fun theCardClosesWhenThePhotoEditorSavedAnotherLandscape() {
        loadHost()
        val args = LandscapeBundleFactory.createBundle("#home", false, LandscapeItem("native", "com.yowindow.village"))
        val intent = Intent(ApplicationProvider.getApplicationContext(), LandscapeCardActivity::class.java)
            .putExtras(BundleMapper.toBundleOrThrow(args.values))
        val activity = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The photo editor (request 4) saved a landscape other than the one on the card.
        val result = Intent().putExtra("landscapeUpdated", true).putExtra("landscapeId", "file:///p1.yla")
        // The result goes straight to the fragment, so no editor activity has to be started; its
        // landscapeId differs from the card's com.yowindow.village.
        activity.currentFragment!!.onActivityResult(4, Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(13, shadowOf(activity).resultCode)
    }
}
