/*
 * Checks that the forecast widget's first day cell opens MainActivity on the widget's own place.
 * The test configures the widget on a London id through the main controller and waits for the
 * widget's controller to hold that location and for day cells to exist. It taps the first cell,
 * builds MainActivity from the started intent, and waits for the location manager's selected id to
 * become the widget's.
 */
package yo.widget.forecast

import android.app.Application
import android.appwidget.AppWidgetManager
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.activity.idleUntil
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer
import yo.widget.forecast.ForecastWidgetDayTapTest.Companion.dayCells

@RunWith(RobolectricTestRunner::class)
class ForecastWidgetTodayTapTest : WithLocalServer() {
    @Test
    fun theTodayCellOpensTheMainWindowOnTheWidgetsPlace() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        idleUntil { Host.isHostLoaded() }
        // The widget is configured on London; the app's selected place is the home.
        Host.getMainController().onWidgetConfigFinished(3, widgetId, "gn:2643743", true)
        val place = { Host.getMainController().getController(widgetId)?.locationHolder?.location?.id }
        idleUntil { place() == "gn:2643743" && dayCells(widgets.getViewFor(widgetId)).isNotEmpty() }

        dayCells(widgets.getViewFor(widgetId))[0].performClick()
        // The tap's launch is recorded as a started activity; building MainActivity from that same
        // intent carries its extras into the window.
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        idleUntil { YoModel.locationManager.selectedId == "gn:2643743" }
        assertEquals("gn:2643743", YoModel.locationManager.selectedId)
    }
}
