package yo.host.ui.landscape.card

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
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
import java.net.HttpURLConnection
import java.net.URL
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

    /** A long press on the comment [text] and [action] picked in the menu it opens. */
    private fun pick(card: LandscapeCardActivity, text: String, action: String) {
        (findView(card.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }!!.parent as View).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(card.application).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        menu.performItemClick(null, (0 until menu.count).first { (menu.adapter.getItem(it) as MenuItem).title == action }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The village's comments as the comment server lists them (its JSON answer). */
    private fun serverComments() = (URL("http://server.test/api/comment/rootlist").openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write("""{"path": "/l/village", "pageSize": 50}""".toByteArray()) }
        inputStream.bufferedReader().readText()
    }

    @Test
    fun aReaderSignedInByTouchPostsToTheListAndAFailedPostSignsOut() {
        val card = openLandscapeCard()
        idleUntil { TOMS in cardTexts(card) }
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
        // Reply in the menu of Tom's comment opens the reply input titled for him (empty, it can't be
        // sent); what is sent there is listed under his comment.
        pick(card, TOMS, "Reply")
        idleUntil { "Reply to Tom" in cardTexts(card) }
        assertTrue(cardTexts(card).toString(), "Reply to Tom" in cardTexts(card))
        val send = card.findViewById<View>(R.id.send_button)
        assertFalse(send.isEnabled)
        card.findViewById<EditText>(R.id.comment_edit).setText("Me too")
        send.performClick()
        val underTom = { texts: List<String> -> texts.indexOf(TOMS) < texts.indexOf("Me too") && texts.indexOf("Me too") < texts.indexOf(MARIAS) }
        idleUntil { "Me too" in cardTexts(card) }
        assertTrue(cardTexts(card).toString(), underTom(cardTexts(card)))
        // The server keeps both, the reply as Tom's: the card opened again lists them so.
        val again = openLandscapeCard()
        idleUntil { "Lovely in the snow" in cardTexts(again) && "Me too" in cardTexts(again) }
        assertTrue("Lovely in the snow" in cardTexts(again))
        assertTrue(cardTexts(again).toString(), underTom(cardTexts(again)))
        // Delete on the reader's own comment takes it off the list at once, and off the server once
        // the snackbar ("Comment deleted / Undo") goes.
        pick(again, "Lovely in the snow", "Delete")
        assertFalse("Lovely in the snow" in cardTexts(again))
        idleUntil(60_000, 16, 5) { "Lovely in the snow" !in serverComments() }
        assertFalse("Lovely in the snow" in serverComments())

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

    private companion object {
        const val TOMS = "Snow came to the village the same evening it started here."
        const val MARIAS = "The grandpa feeding the chickens in the morning is my favourite moment."
    }
}
