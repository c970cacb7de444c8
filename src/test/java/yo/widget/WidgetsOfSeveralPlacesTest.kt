/*
 * Configures six Mini widgets in a row through their configuration screen, one per place id, then
 * waits until every widget shows its place's name and a temperature with a digit. The expected
 * state is a list of "name true" strings in the places map's insertion order. That matches the
 * order in which the widget ids were collected, since both come from iterating the same map.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.configureNewWidget
import yo.activity.idleUntil
import yo.activity.pickWidgetPlace
import yo.activity.setValidatedNetwork
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
class WidgetsOfSeveralPlacesTest : WithLocalServer() {
    @Test
    fun sixWidgetsForSixPlacesConfiguredWithinAMinuteAllShowTheirWeather() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        setValidatedNetwork(context)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val places = mapOf("gn:2643743" to "London", "gn:1850147" to "Tokyo", "gn:3067696" to "Prague",
            "gn:2775220" to "Innsbruck", "gn:5368361" to "Los Angeles", "gn:5128581" to "New York")
        // Each place's weather and forecast are requests of their own, more than 20 to the weather server in the minute.
        val ids = places.keys.map { id ->
            val (widgetId, screen) = configureNewWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout, MiniWidgetConfigurationActivity::class.java)
            pickWidgetPlace(screen, id)
            screen.findViewById<View>(R.id.create_widget_button).performClick()
            widgetId
        }
        // A missing view or text reads as empty, so an unfinished widget gives a mismatch instead
        // of a null pointer.
        val text = { widgetId: Int, id: Int -> widgets.getViewFor(widgetId).findViewById<TextView>(id)?.text?.toString() ?: "" }
        // Each entry is the location name, a space and whether the temperature has any digit, e.g.
        // "Tokyo true" once Tokyo's widget is drawn and "Tokyo false" before its temperature
        // arrives.
        val shown = { ids.map { text(it, R.id.location_name) + " " + text(it, R.id.temperature).any { c -> c.isDigit() } } }
        val expected = places.values.map { "$it true" }
        idleUntil { shown() == expected }
        assertEquals(expected, shown())
    }
}
