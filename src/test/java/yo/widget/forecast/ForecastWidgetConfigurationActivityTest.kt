package yo.widget.forecast

import android.Manifest
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ForecastWidgetConfigurationActivityTest {

    @Test
    fun theLauncherOpensTheConfigurationAndCreatingTheWidgetReturnsOk() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // The launcher starts the configuration activity with the new widget's id.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val activity = Robolectric.buildActivity(ForecastWidgetConfigurationActivity::class.java, intent).setup().get()
        idleUntil { activity.findViewById<android.view.View>(R.id.create_widget_button) != null }
        shadowOf(Looper.getMainLooper()).idle()
        // The settings show, with the widget's location and a preview of the widget.
        assertTrue(activity.findViewById<TextView>(R.id.location_name).text.isNotEmpty())
        assertTrue(activity.findViewById<ViewGroup>(R.id.preview_holder).childCount > 0)
        activity.findViewById<android.view.View>(R.id.create_widget_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
    }
}
