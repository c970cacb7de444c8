/*
 * Opens the forecast widget's configuration activity as a launcher would for a new widget. The
 * test checks that it shows a location and a preview, and that the create button ends it with
 * RESULT_OK and the same widget id in the result.
 */
package yo.widget.forecast

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.configureNewWidget
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ForecastWidgetConfigurationActivityTest {

    @Test
    fun theLauncherOpensTheConfigurationAndCreatingTheWidgetReturnsOk() {
        // The launcher starts the configuration activity with the new widget's id.
        val (widgetId, activity) = configureNewWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout, ForecastWidgetConfigurationActivity::class.java)
        // The settings show, with the widget's location and a preview of the widget.
        assertTrue(activity.findViewById<TextView>(R.id.location_name).text.isNotEmpty())
        assertTrue(activity.findViewById<ViewGroup>(R.id.preview_holder).childCount > 0)
        activity.findViewById<android.view.View>(R.id.create_widget_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The launcher matches the result to the widget by this id extra; 0 is the default when
        // the extra is absent, so a missing extra fails here.
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
    }
}
