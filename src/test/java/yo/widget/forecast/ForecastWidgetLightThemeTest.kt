/*
 * Sets the widgets' shared theme to light once the host has loaded, then creates a forecast
 * widget. The test waits until the widget's first day cell reads Today, which shows the days were
 * drawn under that theme.
 */
package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.app.R
import yo.widget.WidgetSettings
import yo.widget.forecast.ForecastWidgetDayTapTest.Companion.dayCells

@RunWith(RobolectricTestRunner::class)
class ForecastWidgetLightThemeTest {

    @Test
    fun theForecastWidgetDrawsItsDaysWithTheLightTheme() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        // The widgets' shared theme: light, whose day cells are tinted images.
        Host.model.widgetStore.theme = WidgetSettings.WidgetTheme.THEME_LIGHT
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // Null while there is no cell or no today_name view yet, which keeps the wait going.
        val today = { dayCells(widgets.getViewFor(widgetId)).firstOrNull()?.findViewById<TextView>(R.id.today_name)?.text?.toString() }
        idleUntil { today() == "Today" }
        assertEquals("Today", today())
    }
}
