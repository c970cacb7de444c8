package yo.widget

import android.Manifest
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
class MiniWidgetConfigurationTest {

    @Test
    fun aMiniWidgetConfiguredWithoutLauncherSizesIsCreated() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The launcher gives the new widget no size options: the preview takes the kind's own size.
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val activity = Robolectric.buildActivity(MiniWidgetConfigurationActivity::class.java, intent).setup().get()
        idleUntil { activity.findViewById<View>(R.id.create_widget_button) != null }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<ViewGroup>(R.id.preview_holder).childCount > 0)
        activity.findViewById<View>(R.id.create_widget_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
