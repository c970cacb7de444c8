package yo.host.ui.landscape.card

import android.widget.EditText
import app.comments2.CommentsRepository
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.activity.cardTexts
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.openLandscapeCard
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

/** The card's comment input, for a reader signed in to the comment server. */
@RunWith(RobolectricTestRunner::class)
class LandscapeCardCommentPostTest : WithLocalServer() {
    /** Signs a reader in as the comment sign-in does with an account's token. */
    private fun signIn(accountToken: String) {
        val task = CommentsRepository().signInWithAccessToken(accountToken)
        idleUntil { task.isFinished }
        assertTrue(task.isSuccess)
    }

    /** Writes [text] in the card's comment input and sends it. */
    private fun post(card: LandscapeCardActivity, text: String) {
        val editor = findView(card.window.decorView) { it is EditText && it.isShown } as EditText
        editor.setText(text)
        findView(card.window.decorView) { it.id == R.id.send }!!.performClick()
    }

    @Test
    fun aSignedInReadersPostShowsInTheListAndAFailedPostSignsOut() {
        signIn("reader-account")
        val card = openLandscapeCard()
        idleUntil { "Snow came to the village the same evening it started here." in cardTexts(card) }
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
    }
}
