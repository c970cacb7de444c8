package yo.host.ui.options.comments

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comment.api.CommentoWebClient
import app.comments2.CommentsRepository
import app.core.ReadyCallback
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.activity.idleUntil
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class MelraRelActivityTest : WithLocalServer() {
    @Test
    fun blockedAccountsScreenListsTheReadersBlockedCommentersAndUnblocks() {
        // Opened as the advanced options open it for "blocked_accounts": no extras.
        val activity = Robolectric.buildActivity(MelraRelActivity::class.java).setup().get()
        val retry = { activity.findViewById<View>(R.id.retry) }
        idleUntil { retry() != null && retry().visibility == View.VISIBLE }
        // A fresh install has no commenter token, so loading ends in the error state.
        assertEquals(View.VISIBLE, retry().visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list).visibility)
        val retryButton = retry().findViewById<Button>(R.id.button)
        assertEquals("Retry", retryButton.text.toString())

        // A reader signs in and blocks Tom from one of his comments, as the comment menu does.
        Host.startupGate.whenReady(ReadyCallback {})
        idleUntil { Host.isHostLoaded() }
        val signIn = CommentsRepository().signInWithAccessToken("reader-account")
        idleUntil { signIn.isFinished }
        val token = CommentsRepository.getCommenterToken()!!
        val tom = "2b4d6f8a0c1e3a5c7e9b1d3f5a7c9e1b3d5f7a9c1e3b5d7f9a1c3e5b7d9f1a3c"
        assertTrue(CommentoWebClient().blockCommenter(token, tom, "c1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9a")!!.success)
        val maria = "7a1c3e5f9b2d4a6c8e0f1a3b5c7d9e1f2a4b6c8d0e1f3a5b7c9d1e3f5a7b9c1d"
        assertTrue(CommentoWebClient().blockCommenter(token, maria, "c0a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f")!!.success)

        // Retry lists both; Unblock on both rows at once removes both once the server has unblocked them.
        retryButton.performClick()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.visibility == View.VISIBLE && list.childCount == 2 }
        val rows = (0..1).map { list.getChildAt(it) }
        assertEquals(setOf("Tom", "Maria"), rows.map { it.findViewById<TextView>(R.id.text).text.toString() }.toSet())
        rows.forEach { it.findViewById<Button>(R.id.button).performClick() }
        idleUntil { list.adapter!!.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(CommentoWebClient().melraRel(token)!!.melraRel.isEmpty())
    }
}
