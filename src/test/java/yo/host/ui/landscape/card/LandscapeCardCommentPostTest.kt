package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.comments2.CommentsRepository
import app.core.ReadyCallback
import app.pritavan.LandscapeItem
import app.startup.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pritavan.LandscapeBundleFactory
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.LocalServerRule

/** The card's comment input, for a reader signed in to the comment server. */
@RunWith(RobolectricTestRunner::class)
class LandscapeCardCommentPostTest {
    companion object {
        @JvmField @ClassRule val server = LocalServerRule()
    }

    /** Idles the main looper until [done] or 60 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The card of a built-in landscape, opened from the landscape organizer of the running app. */
    private fun openCard(): LandscapeCardActivity {
        Host.startupGate.whenReady(ReadyCallback {})
        idleUntil { Host.isHostLoaded() }
        val item = LandscapeItem("native", "com.yowindow.village")
        val args = LandscapeBundleFactory.createBundle("#home", false, item)
        val intent = Intent(ApplicationProvider.getApplicationContext(), LandscapeCardActivity::class.java)
            .putExtras(BundleMapper.toBundleOrThrow(args.values))
        val activity = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view
        else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) } else null

    /** The texts the card shows, its comment list scrolled to its end. */
    private fun texts(activity: LandscapeCardActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        val result = ArrayList<String>()
        find(activity.window.decorView) { if (it is TextView && it !is EditText && it.isShown) result.add(it.text.toString()); false }
        return result
    }

    /** Signs a reader in as the comment sign-in does with an account's token. */
    private fun signIn(accountToken: String) {
        val task = CommentsRepository().signInWithAccessToken(accountToken)
        idleUntil { task.isFinished }
        assertTrue(task.isSuccess)
    }

    /** Writes [text] in the card's comment input and sends it. */
    private fun post(card: LandscapeCardActivity, text: String) {
        val editor = find(card.window.decorView) { it is EditText && it.isShown } as EditText
        editor.setText(text)
        find(card.window.decorView) { it.id == R.id.send }!!.performClick()
    }

    @Test
    fun aSignedInReadersPostShowsInTheListAndAFailedPostSignsOut() {
        signIn("reader-account")
        val card = openCard()
        idleUntil { "Snow came to the village the same evening it started here." in texts(card) }
        post(card, "Lovely in the snow")
        idleUntil { "Lovely in the snow" in texts(card) }
        assertTrue(texts(card).toString(), "Lovely in the snow" in texts(card))
        // The server keeps it: the card opened again lists it.
        val again = openCard()
        idleUntil { "Lovely in the snow" in texts(again) }
        assertTrue("Lovely in the snow" in texts(again))

        // A token the server does not know (it keeps tokens in memory only) reads as anonymous: the
        // post fails, the reader's saved token is dropped and nothing is added.
        YoModel.settings.putString("commenterToken", "unknown")
        post(again, "Not posted")
        idleUntil { CommentsRepository.getCommenterToken() == null }
        assertNull(CommentsRepository.getCommenterToken())
        assertFalse("Not posted" in texts(again))
    }
}
