package yo.host.ui.landscape

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.startMainWindow
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

/** The organizer's category screen, which a row's arrow opens. */
@RunWith(RobolectricTestRunner::class)
class PritaVanCategoryTest : WithLocalServer() {
    /** Idles the main looper in 50-ms steps, as long in real time, until [done] or 120 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(120_000, 50, 50, done)

    @Test
    fun aShowcaseLandscapeOnItsCategoryScreenOpensItsCardWhoseOpenShowsItInTheMainWindow() {
        val activity = startMainWindow { it.mainWindow.isPreloaded }.get()
        val organizer = openOrganizer { activity.currentFragment as MainFragment }

        // London's header, with its arrow (the showcase's rows come last), opens its category
        // screen, whose list shows without the spinner.
        val rows = organizer.requireView().findViewById<RecyclerView>(R.id.category_list)
        var header: View? = null
        idleUntil {
            rows.adapter?.let { rows.scrollToPosition(it.itemCount - 1) }
            header = (0 until rows.childCount).map { rows.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "London" }?.findViewById(R.id.header_section)
            header != null
        }
        header!!.performClick()
        var screen: View? = null
        idleUntil { screen = organizer.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)?.view; (screen?.findViewById<RecyclerView>(R.id.list)?.childCount ?: 0) > 0 }
        val list = screen!!.findViewById<RecyclerView>(R.id.list)
        assertFalse(screen!!.findViewById<View>(R.id.progress).isShown)

        // A tap on its first landscape opens the landscape's card, and the card's Open picks it.
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started.intent).setup().get()
        var open: View? = null
        idleUntil { open = findView(card.window.decorView) { it is TextView && it.isShown && it.text.toString() == "Open" }; open != null }
        open!!.performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)

        // The main window takes it, and the organizer closes.
        val landscapeId = "http://landscape.skyapp.example/l/1717"
        idleUntil { YoModel.landscapeManager.getSelectedLandscapeId() == landscapeId && !organizer.isVisible }
        assertEquals(landscapeId, YoModel.landscapeManager.getSelectedLandscapeId())
        assertFalse(organizer.isVisible)
    }
}
