package yo.host.ui.options.comments

import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class MelraRelActivityTest {

    @Test
    fun blockedAccountsScreenWithoutACommenterShowsItsRetryState() {
        // Opened as the advanced options open it for "blocked_accounts": no extras.
        val activity = Robolectric.buildActivity(MelraRelActivity::class.java).setup().get()
        val retry = { activity.findViewById<View>(R.id.retry) }
        val deadline = System.currentTimeMillis() + 30000
        while ((retry() == null || retry().visibility != View.VISIBLE) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A fresh install has no commenter token, so loading ends in the error state.
        assertEquals(View.VISIBLE, retry().visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list).visibility)
        assertEquals("Retry", retry().findViewById<Button>(R.id.button).text.toString())
    }
}
