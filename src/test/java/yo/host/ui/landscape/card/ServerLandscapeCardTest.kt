/*
 * Opens cards for showcase landscapes, each made from the view item ShowcaseViewItemRepository
 * builds for a short id, and checks the like and download counts the local server from
 * WithLocalServer reports. waitForText pumps the main looper and sleeps until a TextView shows the
 * wanted text, so counts that arrive later can land. The like toggle is clicked twice to show the
 * count rising by one and falling back. A card for an id the server lacks must show "?" counts and
 * stay open, and its fragment is then given the same options item twice.
 */
package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.landscape.author.ShowcaseViewItemRepository
import app.landscape.card.LandscapeCardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import pritavan.LandscapeBundleFactory
import yo.activity.loadHost
import yo.app.R
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class ServerLandscapeCardTest : WithLocalServer() {
    /** The card of a showcase landscape, as the organizer opens it for the view item it makes. */
    private fun openCard(shortId: Int): LandscapeCardActivity {
        val item = ShowcaseViewItemRepository.createViewItem("1", ShowcaseLandscapeModel().apply { id = shortId })
        val args = LandscapeBundleFactory.createBundle("#home", false, item)
        val intent = Intent(ApplicationProvider.getApplicationContext(), LandscapeCardActivity::class.java)
            .putExtras(BundleMapper.toBundleOrThrow(args.values))
        return Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
    }

    /**
     * Tries up to 2400 rounds of 25 ms, about a minute. It returns without failing on timeout, so
     * the assertEquals after each call is what fails the test.
     */
    private fun waitForText(view: TextView, text: String) {
        for (i in 0 until 2400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.text.toString() == text) return
            Thread.sleep(25)
        }
    }

    @Test
    fun aShowcaseLandscapesCardShowsItsLikesAndDownloadsAndItsLikeToggleTakesTheServersNewCount() {
        loadHost()
        val card = openCard(504)
        val likes = card.findViewById<TextView>(R.id.likes_count_text)
        val downloads = card.findViewById<TextView>(R.id.downloads_text)
        waitForText(likes, "75")
        assertEquals("75", likes.text.toString())
        // Downloads get no wait of their own, so they must already be shown by the time the likes
        // read 75.
        assertEquals("2.1k", downloads.text.toString())

        // A like: the server counts this client's like and the toggle stays checked.
        val toggle = card.findViewById<CheckBox>(R.id.like_toggle)
        toggle.performClick()
        // Each click waits for the count to change, so the toggle's checked state is read only
        // after the new count has been shown.
        waitForText(likes, "76")
        assertEquals("76", likes.text.toString())
        assertTrue(toggle.isChecked)
        // And takes it back.
        toggle.performClick()
        waitForText(likes, "75")
        assertEquals("75", likes.text.toString())
        assertFalse(toggle.isChecked)

        // A landscape id that the server does not know: its counts stay unknown.
        val unknown = openCard(999999)
        val unknownLikes = unknown.findViewById<TextView>(R.id.likes_count_text)
        // With no text to wait for, the unknown card gets a fixed 40 rounds of 25 ms, about one
        // second, before its "?" placeholders are read.
        for (i in 0 until 40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertEquals("?", unknownLikes.text.toString())
        assertEquals("?", unknown.findViewById<TextView>(R.id.downloads_text).text.toString())
        assertFalse(unknown.isFinishing)

        // Share tapped twice while the first share still waits for the cover: the second tap is ignored.
        val fragment = unknown.currentFragment as LandscapeCardFragment
        // onOptionsItemSelected returns true both times, so these assertions show only that each
        // call was reported as handled.
        assertTrue(fragment.onOptionsItemSelected(RoboMenuItem(16)))
        assertTrue(fragment.onOptionsItemSelected(RoboMenuItem(16)))
    }
}
