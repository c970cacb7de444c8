package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.widget.forecast.ForecastWidgetProvider

/** The forecast widget draws through its own controller and the forecast view, not the small widgets' path. */
@RunWith(RobolectricTestRunner::class)
class ForecastWidgetUpdateTest {

    /** The host loads on background threads too: idles the main looper until [done] or 10 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aForecastWidgetUpdateFillsItsDayCells() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        idleUntil { "Today" in texts(widgets.getViewFor(widgetId)) }
        assertTrue(texts(widgets.getViewFor(widgetId)).toString(), "Today" in texts(widgets.getViewFor(widgetId)))
    }
}
