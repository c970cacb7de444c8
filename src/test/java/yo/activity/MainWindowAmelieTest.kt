package yo.activity

import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import clouds.SkyClouds
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

/** Amelie's surprise, picked in the main window's menu, gives the sky's clouds her shapes. */
@RunWith(RobolectricTestRunner::class)
class MainWindowAmelieTest : WithLocalServer() {
    @Test
    fun ameliePickedUnderAFairSkyGivesTheCloudsHerShapes() {
        // Innsbruck, whose sky the server gives as fair, is picked in the main window's search.
        val controller = startMainWindow { runCatching { it.mainWindow.glThreadController }.isSuccess }
        val main = { controller.get().currentFragment as MainFragment }
        main().openLocationSearchDefault()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().findViewById<EditText>(R.id.editor).setText("Inn")
        val places = controller.get().findViewById<RecyclerView>(R.id.suggestion_list)
        val innsbruck = { (0 until places.childCount).map { places.getChildAt(it) }.firstOrNull { row -> findView(row) { it is TextView && it.text.startsWith("Innsbruck") } != null } }
        idleUntil(60000) { innsbruck() != null }
        innsbruck()!!.performClick()
        val win = main().mainWindow
        val clouds = { all(win.glView.stage).filterIsInstance<SkyClouds>().firstOrNull { it.isOnStage }?.getCloudField() }
        val playing = { onGlThread(win) { clouds()?.let { it.isPlay && it.activeClouds.isNotEmpty() } } == true }
        idleUntil(120000, 50, 50) { playing() }
        assertTrue("the cloud field does not play", playing())

        // The menu's surprise tile lists the surprises; Amelie is picked.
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
