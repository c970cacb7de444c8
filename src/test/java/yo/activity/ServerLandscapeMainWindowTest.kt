package yo.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.landscape.nightview.LandscapeView
import app.landscape.nightview.PhotoLandscape
import app.landscape.nightview.PhotoSprite
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.openOrganizer
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class ServerLandscapeMainWindowTest : WithLocalServer() {
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }

    @Test
    fun aShowcaseLandscapePickedInTheOrganizerAndOpenedBecomesTheMainWindowsPhotoLandscape() {
        val activity = startMainWindow { it.mainWindow.isPreloaded }.get()
        val main = activity.currentFragment as MainFragment
        val win = main.mainWindow

        // The organizer, as the main window's landscape button opens it (asked again while the busy
        // window ignores the ask): London's first landscape.
        val list = openOrganizer { main }.requireView().findViewById<RecyclerView>(R.id.category_list)
        var row: RecyclerView? = null
        idleUntil(120_000) {
            list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "London" }?.findViewById(R.id.list)
            (row?.childCount ?: 0) > 0
        }
        row!!.getChildAt(0).performClick()
        idle()
        // Its card, and the card's Open.
        val started = shadowOf(activity).nextStartedActivityForResult
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started.intent).setup().get()
        var open: View? = null
        idleUntil(120_000) {
            open = ArrayList<View>().also { card.window.decorView.findViewsWithText(it, "Open", View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
            open != null
        }
        open!!.performClick()
        idle()
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)

        // The main window's stage holds the photo landscape, once its photo and mask have loaded.
        var view: LandscapeView? = null
        idleUntil(120_000) {
            view = onGl(main) { (win.glView.landscapeContainer.landscape as? PhotoLandscape)?.viewSwitcher?.defaultView as? LandscapeView }
            view?.photoTexture != null
        }
        // (a photo whose photo or mask does not load has no texture; the GL thread still answers)
        val landscape = onGl(main) { win.glView.landscapeContainer.landscape }
        assertEquals("http://landscape.skyapp.example/l/1717", (landscape as PhotoLandscape).url)
        assertEquals(800, view!!.photoTexture!!.width)
        // It is activated in the window, and its photo is on the stage.
        val shown = { onGl(main) { landscape.isActive() && all(win.glView.stage).any { it is PhotoSprite } } }
        idleUntil(120_000) { shown() == true }
        assertEquals(true, shown())
    }

    /** Runs [read] on the main window's GL thread; null while that thread does not answer. */
    private fun <T> onGl(main: MainFragment, read: () -> T?): T? {
        val controller = runCatching { main.mainWindow.glThreadController }.getOrNull() ?: return null
        var result: T? = null
        val done = CountDownLatch(1)
        controller.post {
            try {
                result = runCatching(read).getOrNull()
            } finally {
                done.countDown()
            }
        }
        return if (done.await(30, TimeUnit.SECONDS)) result else null
    }
}
