package yo.weather.ui.mp

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.stations.WeatherAlertsViewModel
import app.tablet.AlertButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.all
import yo.activity.centre
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.onGlThread
import yo.activity.startMainWindow
import yo.activity.tap
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class WeatherAlertListActivityTest : WithLocalServer() {
    @Test
    fun theAlertButtonOpensTheAlertListWhichOpensTheAlert() {
        // Oxford, picked in the main window's search, is the place the server gives an alert.
        val controller = startMainWindow { runCatching { it.mainWindow.glThreadController }.isSuccess }
        val main = { controller.get().currentFragment as MainFragment }
        main().openLocationSearchDefault()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().findViewById<EditText>(R.id.editor).setText("Oxf")
        val places = controller.get().findViewById<RecyclerView>(R.id.suggestion_list)
        val oxford = { (0 until places.childCount).map { places.getChildAt(it) }.firstOrNull { row -> findView(row) { it is TextView && it.text.startsWith("Oxford") } != null } }
        idleUntil(60000) { oxford() != null }
        oxford()!!.performClick()
        // Once Oxford's alert has arrived, the hud's alert button shows on the stage; a tap on it
        // opens this list.
        val win = main().mainWindow
        val button = { onGlThread(win) { all(win.glView.stage).filterIsInstance<AlertButton>().firstOrNull { it.isOnStage && it.isVisible && it.width > 0 }?.let { centre(it) } } }
        idleUntil(120000, 50, 50) { button() != null }
        val (x, y) = button()!!
        tap(win, x, y)
        idleUntil(20000) { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(WeatherAlertListActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup()
        val activity = screen.get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        for (i in 0 until 3000) {
            if (list.adapter != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Weather Alerts", activity.title)
        assertEquals(1, list.adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.getChildAt(0)
        assertEquals("Yellow warning: wind", row.findViewById<TextView>(R.id.titleView).text.toString())
        assertEquals("Oxfordshire", activity.findViewById<TextView>(R.id.area_name).text.toString())

        // The row opens the alert's screen, which shows the same alert.
        row.performClick()
        val alertActivity = Robolectric.buildActivity(WeatherAlertActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val alertList = alertActivity.findViewById<RecyclerView>(R.id.list)
        for (i in 0 until 1500) {
            if (alertList.adapter != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Yellow warning: wind", alertList.getChildAt(0).findViewById<TextView>(R.id.titleView).text.toString())
        // The alert has been in force since this local midnight, so it shows as live.
        assertEquals(View.VISIBLE, alertList.getChildAt(0).findViewById<View>(R.id.liveIndicator).visibility)
        assertFalse(alertActivity.isFinishing)

        // The list is turned, which keeps its view model; once the new list is gone too, the view
        // model holds none of their listeners.
        val viewModel = ViewModelProvider(activity).get(WeatherAlertsViewModel::class.java)
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        screen.pause().stop().destroy()
        assertFalse(viewModel.alertsSignal.hasListeners)
    }
}
