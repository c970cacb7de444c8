package yo.location.ui.mp.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.activity.onGlThread
import yo.activity.shows
import yo.activity.startMainWindow
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class MainScreenLocationSearchTest : WithLocalServer() {
    /** Idles the main looper in 50-ms steps, as long in real time, until [done] or 120 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(120_000, 50, 50, done)

    @Test
    fun aPlacePickedInTheMainScreensSearchBecomesTheSelectedLocationAndANewHomeShowsAfterThePhonesBack() {
        // The search pauses the main window's GL scene, which runs once its surface is made.
        val activity = startMainWindow { runCatching { it.mainWindow.glThreadController }.isSuccess }.get()
        val main = { activity.currentFragment as MainFragment }
        main().openLocationSearchDefault()
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<EditText>(R.id.editor).setText("Prag")
        val rows = { activity.findViewById<RecyclerView?>(R.id.suggestion_list)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.orEmpty() }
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

        // Again in the search, a row's menu › Set as Home (Delete, Properties, Set as Home) on Tokyo;
        // the phone's Back closes the search and the window shows Tokyo as the home.
        main().openLocationSearchDefault()
        idleUntil { rows().any { shows(it, "Tokyo") } }
        rows().first { shows(it, "Tokyo") }.findViewById<View>(R.id.action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(activity.application).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        menu.performItemClick(null, 2, 0)
        activity.onBackPressed()
        val home = { onGlThread(win) { win.momentContext.location.let { it.id == "#home" && it.resolvedId == "gn:1850147" } } }
        idleUntil { home() == true }
        assertEquals("#home", YoModel.locationManager.selectedId)
        assertEquals(true, home())
    }
}
