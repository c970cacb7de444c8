package yo.host.ui.landscape.card

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentsRepository
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.cardTexts
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.openLandscapeCard
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer
import yo.ui.view.ProgressView

/** The card's comment input, for a reader signed in to the comment server. */
@RunWith(RobolectricTestRunner::class)
class LandscapeCardCommentPostTest : WithLocalServer() {
    /** A finger's touch at the middle of [view], dispatched to the card's window. */
    private fun tap(card: LandscapeCardActivity, view: View) {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Writes [text] in the card's comment input and sends it. */
    private fun post(card: LandscapeCardActivity, text: String) {
        val editor = findView(card.window.decorView) { it is EditText && it.isShown } as EditText
        editor.setText(text)
        findView(card.window.decorView) { it.id == R.id.send }!!.performClick()
    }

    @Test
    fun aReaderSignedInByTouchPostsToTheListAndAFailedPostSignsOut() {
        val card = openLandscapeCard()
        idleUntil { "Snow came to the village the same evening it started here." in cardTexts(card) }
        // Once the comments have loaded no "Please wait" covers the card: a touch on Login opens the
        // account chooser, and the account picked signs the reader in, the card waiting meanwhile.
        val progress = findView(card.window.decorView) { it is ProgressView }!!
        assertFalse(progress.isShown)
        tap(card, card.findViewById(R.id.login_button))
        val chooser = shadowOf(card).nextStartedActivityForResult
        shadowOf(card).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader-account"))
        idleUntil { progress.isShown }
        assertTrue(progress.isShown)
        idleUntil { CommentsRepository.getCommenterToken() != null && !progress.isShown }
        assertFalse(progress.isShown)
        post(card, "Lovely in the snow")
        idleUntil { "Lovely in the snow" in cardTexts(card) }
        assertTrue(cardTexts(card).toString(), "Lovely in the snow" in cardTexts(card))
        // The server keeps it: the card opened again lists it.
        val again = openLandscapeCard()
        idleUntil { "Lovely in the snow" in cardTexts(again) }
        assertTrue("Lovely in the snow" in cardTexts(again))

        // A token the server does not know (it keeps tokens in memory only) reads as anonymous: the
        // post fails, the reader's saved token is dropped and nothing is added.
        YoModel.settings.putString("commenterToken", "unknown")
        post(again, "Not posted")
        idleUntil { CommentsRepository.getCommenterToken() == null }
        assertNull(CommentsRepository.getCommenterToken())
        assertFalse("Not posted" in cardTexts(again))
        // A touch on Open (at the list's top) opens the landscape.
        again.findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        tap(again, findView(again.window.decorView) { it is TextView && it.text.toString() == "Open" }!!)
        assertTrue(again.isFinishing)
    }
}
