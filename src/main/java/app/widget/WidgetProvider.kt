package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.core.ReadyCallback
import app.startup.Host
import v4.Logger

/**
 * The app-widget provider of one widget kind (providerId, shared with its configuration
 * activity). Once the host has started, a new widget gets its controller from the widget host, a
 * deleted one loses it, and a resized one is told its new options.
 */
open class WidgetProvider(private val providerId: Int) : AppWidgetProvider() {

    /**
     * A tap on a widget sends an update for its single id (no id list): that widget's controller
     * takes it, whichever provider class it was addressed to.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE || extras == null ||
            extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS) || !extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            super.onReceive(context, intent)
            return
        }
        val widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
        Host.startupGate.whenReady(ReadyCallback {
            Host.getMainController().getController(widgetId)?.onNewIntent(intent)
        })
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Host.startupGate.whenReady(ReadyCallback {
            val host = Host.getMainController()
            for (widgetId in appWidgetIds) {
                // A widget that already has a controller only refreshes its views.
                val controller = host.getController(widgetId)
                if (controller != null) {
                    controller.refreshViewsIfIdle()
                    continue
                }
                val created = host.createWidgetController(context.applicationContext, providerId, widgetId)
                created?.start()
            }
            // A new widget's record (added on the home location) is announced, so its weather
            // download work is enqueued.
            Host.model.widgetStore.flushChanges()
        })
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Host.startupGate.whenReady(ReadyCallback {
            val host = Host.getMainController()
            for (widgetId in appWidgetIds) {
                val controller = host.getController(widgetId) ?: continue
                host.removeController(widgetId)
                controller.dispose()
            }
        })
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Host.startupGate.whenReady(ReadyCallback {
            val controller = Host.getMainController().getController(appWidgetId)
            if (controller == null) {
                Logger.warn("WidgetProvider.onAppWidgetOptionsChanged(), no controller for widgetId=$appWidgetId")
                return@ReadyCallback
            }
            controller.onOptionsChanged(newOptions)
        })
    }
}
