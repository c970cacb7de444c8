/*
 * Checks that a forecast widget resized to 320 by 300 dp gets its additional row, with a view of
 * id top inside it. Unlike the other widget tests, this one polls the main looper itself for up to
 * a minute, sleeping 10 ms between passes. It then asserts that the view exists.
 */
package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class TallForecastWidgetTest {

    @Test
    fun aTallForecastWidgetShowsTheSmallInspectorBelowItsDays() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = AppWidgetManager.getInstance(context)
        val widgets = shadowOf(manager)
        val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // The host resizes the widget past 212 dp high, where the additional row appears.
        manager.updateAppWidgetOptions(widgetId, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)
        })
        // Null until the additional row exists and contains a top view, which is what ends the
        // loop early.
        val inspector = { widgets.getViewFor(widgetId).findViewById<View>(R.id.additional_row)?.findViewById<View>(R.id.top) }
        val end = System.currentTimeMillis() + 60_000
        // Idling the main looper runs posted work, and the sleep gives other threads time to post
        // more; if a minute passes, the assertion below reports the failure.
        while (inspector() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNotNull(inspector())
    }
}
