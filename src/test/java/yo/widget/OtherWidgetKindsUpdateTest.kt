package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import java.time.Duration

/**
 * The forecast and inspector widgets draw through their own controllers, not the small widgets'
 * path (the clock widgets fit their text by measuring it, which Robolectric's graphics can't).
 */
@RunWith(RobolectricTestRunner::class)
class OtherWidgetKindsUpdateTest : WithLocalServer() {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun forecastAndInspectorWidgetUpdatesFillTheirWidgets() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The device's network is validated, as the widgets' download work requires.
        setValidatedNetwork(context)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val forecastId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        val inspectorId = widgets.createWidget(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout)
        val forecastTexts = { texts(widgets.getViewFor(forecastId)) }
        val inspectorName = { widgets.getViewFor(inspectorId).findViewById<TextView>(R.id.location_name).text.toString() }
        val inspectorText = { id: Int -> widgets.getViewFor(inspectorId).findViewById<TextView>(id).text.toString() }
        idleUntil { "Today" in forecastTexts() && inspectorName().isNotEmpty() && inspectorText(R.id.humidity).any { it.isDigit() } && inspectorText(R.id.pressure).any { it.isDigit() } }
        // The forecast's first day cell, and the inspector's location.
        assertTrue(forecastTexts().toString(), "Today" in forecastTexts())
        assertEquals("Oxford", inspectorName())
        // Oxford's sea-level pressure (1012 mbar) in the default (US) units, and its humidity.
        assertEquals("Pressure 29.88in", inspectorText(R.id.pressure))
        assertEquals("Humidity 82%", inspectorText(R.id.humidity))
        // The inspector's update-time ticker redraws it within a minute: a text wiped from its view comes back.
        val updateTime = { widgets.getViewFor(inspectorId).findViewById<TextView>(R.id.update_time) }
        updateTime().text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        assertTrue(updateTime().text.isNotEmpty())
    }
}
