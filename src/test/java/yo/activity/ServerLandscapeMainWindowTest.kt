package yo.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.landscape.nightview.LandscapeView
import app.landscape.nightview.PhotoLandscape
import app.landscape.nightview.PhotoSprite
import app.startup.Host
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
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class ServerLandscapeMainWindowTest : WithLocalServer() {
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }

    @Test
    fun aShowcaseLandscapePickedInTheOrganizerAndOpenedBecomesTheMainWindowsPhotoLandscape() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 120000
        while (!Host.isHostLoaded() && System.currentTimeMillis() < deadline) idle()
        val main = activity.currentFragment as MainFragment
        val win = main.mainWindow
        while (!win.isPreloaded && System.currentTimeMillis() < deadline) idle()

        // The organizer, as the main window's landscape button opens it: London's first landscape.
        win.openPritaVan()
        var row: RecyclerView? = null
        while ((row?.childCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            idle()
            val list = activity.findViewById<View>(R.id.landscape_organizer_container).findViewById<RecyclerView>(R.id.category_list) ?: continue
            list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }
            idle()
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "London" }?.findViewById(R.id.list)
        }
        row!!.getChildAt(0).performClick()
        idle()
        // Its card, and the card's Open.
        val started = shadowOf(activity).nextStartedActivityForResult
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started.intent).setup().get()
        var open: View? = null
        while (open == null && System.currentTimeMillis() < deadline) {
            idle()
            open = ArrayList<View>().also { card.window.decorView.findViewsWithText(it, "Open", View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
        }
        open!!.performClick()
        idle()
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)

        // The main window's stage holds the photo landscape, once its photo and mask have loaded.
        var view: LandscapeView? = null
        while (view?.photoTexture == null && System.currentTimeMillis() < deadline) {
            idle()
            view = onGl(main) { (win.glView.landscapeContainer.landscape as? PhotoLandscape)?.controller3?.defaultView as? LandscapeView }
        }
        // (a photo whose photo or mask does not load has no texture; the GL thread still answers)
        val landscape = onGl(main) { win.glView.landscapeContainer.landscape }
        assertEquals("http://landscape.skyapp.example/l/1717", (landscape as PhotoLandscape).url)
        assertEquals(800, view!!.photoTexture!!.width)
        // It is activated in the window, and its photo is on the stage.
        val shown = { onGl(main) { landscape.isActive() && all(win.glView.stage).any { it is PhotoSprite } } }
        while (shown() != true && System.currentTimeMillis() < deadline) idle()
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
