package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
class WidgetUpdateTest {

    /** The host loads on background threads too: idles the main looper until [done] or 10 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aWidgetUpdateFillsTheWidgetWithItsLocation() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // The system's update of a new widget: the provider's onUpdate for its id.
        val widgetId = widgets.createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        val name = { widgets.getViewFor(widgetId).findViewById<TextView>(R.id.location_name)?.text?.toString() }
        idleUntil { !name().isNullOrEmpty() }
        // A fresh install's home is the default location.
        assertEquals("Oxford", name())
    }
}
