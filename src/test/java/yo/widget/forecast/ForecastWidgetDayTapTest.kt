/*
 * Checks that tapping a forecast widget's day cell moves the selection to that cell. The
 * companion's dayCells walks a view tree depth-first and collects views with the day_container id
 * in child order; the light theme and Today tap tests reuse it. The test resizes the widget and
 * waits for more than two cells with the first one selected. It then clicks the second cell and
 * waits for the selector to move.
 */
package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class ForecastWidgetDayTapTest : WithLocalServer() {
    companion object {
        /** The forecast's day cells (today's first), in the order the widget shows them. */
        fun dayCells(v: View): List<View> = when {
            // A day container is returned whole without searching inside it, so nested views are
            // not collected twice.
            v.id == R.id.day_container -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { dayCells(v.getChildAt(it)) }
            else -> emptyList()
        }
    }

    @Test
    fun aTapOnADayCellSelectsThatDay() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // The launcher gives the widget room for its time row, where one day is the selected one.
        val size = Bundle()
        // Both bounds of each axis get the same value, giving the widget one fixed size of 304 by
        // 300 dp.
        for (option in listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)) size.putInt(option, 304)
        for (option in listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) size.putInt(option, 300)
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, size)
        // The broadcast is addressed explicitly to the provider class, so its options-changed
        // handling runs with the new size.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, ForecastWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size))
        val cells = { dayCells(widgets.getViewFor(widgetId)) }
        // A cell counts as selected only when it has a selector view that is VISIBLE; a missing
        // selector reads as not selected.
        val selected = { cells().map { it.findViewById<View>(R.id.selector)?.visibility == View.VISIBLE } }
        idleUntil { cells().size > 2 && selected().first() }
        assertEquals(listOf(true, false), selected().take(2))

        cells()[1].performClick()
        idleUntil { selected()[1] }
        assertEquals(listOf(false, true), selected().take(2))
    }
}
