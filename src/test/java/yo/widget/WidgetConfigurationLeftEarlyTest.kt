/*
 * Opens a mini widget's configuration screen as a launcher would, then leaves it before the host
 * has loaded. The screen must end up stopped but still CREATED while it is not async-ready. It
 * must then survive the host loading and its own destruction.
 */
package yo.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class WidgetConfigurationLeftEarlyTest {

    @Test
    fun aConfigurationScreenLeftBeforeTheAppHasLoadedStops() {
        // The launcher opens a new widget's configuration screen, and the user leaves it at once,
        // before the app has loaded.
        val app = ApplicationProvider.getApplicationContext<Application>()
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        // The configure action carries the new widget's id, as a launcher sends it.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity::class.java, intent).setup()
        // Right after setup, isAsyncReady is still false, so the pause and stop below come before
        // it.
        assertFalse(screen.get().isAsyncReady())
        screen.pause().stop()
        assertEquals(Lifecycle.State.CREATED, screen.get().lifecycle.currentState)

        // The screen is destroyed only once the host has loaded, so the whole load runs while the
        // screen sits stopped.
        idleUntil { Host.isHostLoaded() }
        screen.destroy()
    }
}
