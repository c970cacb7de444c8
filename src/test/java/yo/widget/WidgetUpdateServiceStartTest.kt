package yo.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
class WidgetUpdateServiceStartTest {

    /** The host loads on background threads too: idles the main looper until [done] or 10 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aWidgetAddedOnceTheHostHasLoadedStartsTheWidgetUpdateService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        idleUntil { Host.getMainController().getController(widgetId) != null }
        // A widget with a controller keeps the widgets' update service running.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), WidgetUpdateService::class.java.name in started)
    }
}
