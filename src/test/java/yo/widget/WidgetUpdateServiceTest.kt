/*
 * Checks that starting WidgetUpdateService redraws an existing Nano widget. The test waits for the
 * widget's first drawing and blanks its location name by hand. It then starts the service and
 * waits for the name to be filled again, expecting Oxford.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.app.R
import yo.widget.small.NanoWidgetProvider

@RunWith(RobolectricTestRunner::class)
class WidgetUpdateServiceTest {

    @Test
    fun theServiceRedrawsEveryWidget() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(NanoWidgetProvider::class.java, R.layout.nano_widget_layout)
        val name = { widgets.getViewFor(widgetId).findViewById<TextView>(R.id.location_name) }
        idleUntil { !name()?.text.isNullOrEmpty() }
        // Clearing the text makes the later wait prove a redraw by the service, not the widget's
        // first drawing.
        name().text = ""

        Robolectric.buildService(WidgetUpdateService::class.java).create().startCommand(0, 1)
        idleUntil { !name().text.isNullOrEmpty() }
        assertEquals("Oxford", name().text.toString())
    }
}
