package yo.widget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
class WidgetUpdateTest {

    @Test
    fun aWidgetUpdateFillsTheWidget() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        for (i in 0 until 50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
            System.out.println("DBG loaded=" + app.startup.Host.isHostLoaded() + " ctrl=" + app.startup.Host.getMainController().getController(widgetId)) }
        val name = widgets.getViewFor(widgetId).findViewById<TextView>(R.id.location_name)
        assertNotNull(name)
        assertFalse(name.text.isNullOrEmpty())
    }
}
