package yo.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import app.units.UnitSystems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.activity.setValidatedNetwork
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
class WidgetUpdateServiceStartTest : WithLocalServer() {
    @Test
    fun aHomeWidgetAddedAfterTheHostHasLoadedShowsTheServersTemperatureAndStartsTheUpdateService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val before = server.currentTemperature("2640729")
        // The device's network is validated, as the widgets' download work requires.
        setValidatedNetwork(app)
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        val text = { id: Int -> widgets.getViewFor(widgetId).findViewById<TextView>(id)?.text?.toString().orEmpty() }
        idleUntil { text(R.id.temperature).any { it.isDigit() } }
        // The new widget's download work brings the home's current weather, which the widget takes.
        val degrees = { s: String -> s.replace('\u2212', '-').filter { it.isDigit() || it == '-' }.toDoubleOrNull() }
        // (within a degree and a half of the server's before or after it: its observation may have moved on, past midnight too)
        val expected = listOf(before, server.currentTemperature("2640729")).map { degrees(UnitSystems.formatValue("temperature", it, false))!! }
        assertEquals("Oxford", text(R.id.location_name))
        assertTrue("${text(R.id.temperature)} for $expected", expected.any { Math.abs(it - (degrees(text(R.id.temperature)) ?: Double.NaN)) <= 1.5 })
        // A widget with a controller keeps the widgets' update service running.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), WidgetUpdateService::class.java.name in started)
    }
}
