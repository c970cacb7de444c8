package yo.location.ui.mp.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.startup.Host
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.LocalServerRule

@RunWith(RobolectricTestRunner::class)
class MainScreenLocationSearchTest {
    companion object {
        @JvmField @ClassRule val server = LocalServerRule()
    }

    private fun shows(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 2400) {
            if (done()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun <T> onGlThread(win: app.main.YoWindow, read: () -> T): T? {
        val done = CountDownLatch(1)
        var result: T? = null
        win.glThreadController.post { try { result = read() } finally { done.countDown() } }
        return if (done.await(30, TimeUnit.SECONDS)) result else null
    }

    @Test
    fun aPlacePickedInTheMainScreensSearchBecomesTheSelectedLocation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = { activity.currentFragment as MainFragment }
        // The search pauses the main window's GL scene, which runs once its surface is made.
        idleUntil { Host.isHostLoaded() && runCatching { main().mainWindow.glThreadController }.isSuccess }
        main().openLocationSearchDefault()
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<EditText>(R.id.editor).setText("Prag")
        val list = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        idleUntil { rows().any { shows(it, "Prague, Czechia") } }
        rows().first { shows(it, "Prague, Czechia") }.performClick()
        idleUntil { YoModel.locationManager.selectedId == "gn:3067696" }

        assertEquals("gn:3067696", YoModel.locationManager.selectedId)
        // The window follows the manager; once the place is applied with its landscape (the town,
        // laid out at once) the wait screen is hidden again and the GL thread answers (null: it
        // does not).
        val win = main().mainWindow
        val applied = {
            onGlThread(win) { win.momentContext.location.id == "gn:3067696" && win.glView.landscapeContainer.landscape.isActive() && win.glView.landscapeContainer.landscape.requireInfo().id == "com.yowindow.town" && !win.glView.waitScreenController.getWaitScreen().isVisible }
        }
        idleUntil { applied() != false }
        assertEquals(true, applied())
    }
}
