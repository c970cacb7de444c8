package yo.activity

import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import clouds.SkyClouds
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

/** Amelie's surprise, picked in the main window's menu, gives the sky's clouds her shapes (on a screen wide enough for a fair sky's clouds). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class MainWindowAmelieTest : WithLocalServer() {
    @Test
    fun ameliePickedUnderACloudySkyGivesTheCloudsHerShapes() {
        // A place whose sky has clouds today, picked in the main window's search: the server's
        // skies run in three-day cycles, Innsbruck's fair on the first day, Prague's mostly cloudy and
        // fair on the next two (both in the same zone).
        val place = if (LocalDate.now(ZoneId.of("Europe/Prague")).toEpochDay() % 3 == 0L) "Innsbruck" else "Prague"
        val controller = startMainWindow { runCatching { it.mainWindow.glThreadController }.isSuccess }
        val main = { controller.get().currentFragment as MainFragment }
        main().openLocationSearchDefault()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().findViewById<EditText>(R.id.editor).setText(place.substring(0, 3))
        val places = controller.get().findViewById<RecyclerView>(R.id.suggestion_list)
        val row = { (0 until places.childCount).map { places.getChildAt(it) }.firstOrNull { row -> findView(row) { it is TextView && it.text.startsWith(place) } != null } }
        idleUntil(60000) { row() != null }
        row()!!.performClick()

        // Once its sky shows, the sky's cloud field plays its clouds.
        val win = main().mainWindow
        val clouds = { all(win.glView.stage).filterIsInstance<SkyClouds>().firstOrNull { it.isOnStage }?.getCloudField() }
        val playing = { main().mainLocationInfo?.name == place && win.isCloudy && onGlThread(win) { clouds()?.let { it.isPlay && it.activeClouds.isNotEmpty() } } == true }
        idleUntil(120000, 50, 50) { playing() }
        assertTrue("$place's cloud field does not play", playing())

        // The user leaves the app and comes back (the field stops and plays again); then the menu's
        // surprise tile lists the surprises, and Amelie is picked.
        controller.pause().stop()
        idleUntil(3000) { false }
        controller.restart().start().resume()
        idleUntil(3000) { false }
        main().getOverflowMenuController().open()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(controller.get().application).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.surprise).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.list)
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.activity.MenuItem2).id == "amelie" }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())

        // The clouds take her shapes, each shown over its cloud.
        val shaped = { onGlThread(win) { clouds()?.activeClouds?.count { it.extraEffect?.let { e -> e.parent == it && e.clipSet.isVisible } == true } } ?: 0 }
        idleUntil(60000, 50, 50) { shaped() >= 2 }
        assertTrue("clouds with Amelie's shapes: ${shaped()}", shaped() >= 2)
    }
}
