package yo.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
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
import app.units.UnitSystems

@RunWith(RobolectricTestRunner::class)
class WidgetUpdateTest : WithLocalServer() {
    @Test
    fun aWidgetUpdateFillsTheWidgetWithItsLocationAndTemperature() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The device's network is validated, as the widgets' download work requires.
        setValidatedNetwork(context)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val before = server.currentTemperature("2640729")
        // The system's update of a new widget: the provider's onUpdate for its id.
        val widgetId = widgets.createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        val text = { id: Int -> widgets.getViewFor(widgetId).findViewById<TextView>(id)?.text?.toString() }
        idleUntil { !text(R.id.location_name).isNullOrEmpty() && text(R.id.temperature)!!.any { it.isDigit() } }
        // A fresh install's home is the default location, with the temperature the server gives.
        assertEquals("Oxford", text(R.id.location_name))
        // In the app's units, within a degree and a half of the server's before or after the download: the
        // server's observation may have moved on to the next half hour, or past midnight to another day's.
        val degrees = { s: String -> s.replace('\u2212', '-').filter { it.isDigit() || it == '-' }.toDouble() }
        val expected = listOf(before, server.currentTemperature("2640729")).map { degrees(UnitSystems.formatValue("temperature", it, false)) }
        assertTrue("${text(R.id.temperature)} for $expected", expected.any { Math.abs(it - degrees(text(R.id.temperature)!!)) <= 1.5 })
        // Its refresh button's receiver is registered as exported, which Android 14 demands of an app's own broadcast.
        val refresh = shadowOf(context as Application).registeredReceivers.first { it.intentFilter.hasAction("yo.widget.ACTION_REFRESH") }
        assertTrue(refresh.flags and Context.RECEIVER_EXPORTED != 0)
    }
}
