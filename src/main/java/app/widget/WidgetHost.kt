/*
 * Keeps one WidgetController per app widget id and ties its lifetime to the stored widget list and
 * to system services. start() rebuilds controllers from the widget store at launch and purges
 * entries the system no longer binds. createWidgetController and onWidgetConfigFinished add
 * controllers later, and removeController drops one. Each addition or removal goes through
 * onControllersChanged, which starts the update service for the first controller and stops it
 * after the last, and through registerRefreshReceiver, whose receiver routes refresh intents by
 * widget id to the matching controller. A controller is created only when info for its resolved
 * location is already loaded.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.SparseArray
import androidx.core.content.ContextCompat
import app.android.DimenUtils
import app.forecast.widget.ForecastWidgetController
import app.widget.clock.ClockWidgetController
import app.widget.inspector.InspectorWidgetController
import app.startup.Host
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.widget3.MiniWidgetController
import app.widget3.NanoWidgetController
import app.image.Checks
import app.core.DebugFlags
import app.core.Log2
import app.core.Clock
import rs.lib.mp.event.EventDispatcher
import v4.AppContext
import v4.Logger
import yo.app.R
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.WidgetUpdateService
import java.util.ArrayList
import java.util.HashMap

class WidgetHost(private val context: Context) {
    /**
     * Keyed by app widget id; SparseArray keeps its keys in ascending order, so every index loop
     * below visits widgets by id.
     */
    private val controllers = SparseArray<WidgetController>()
    private var refreshReceiver: RefreshReceiver? = null
    private var initialized = false
    /**
     * Set only after startService succeeds, so a failed start is retried on the next controller
     * change and stopService is called only for a service this class started.
     */
    private var updateServiceStarted = false
    @JvmField
    var widgetEvents: EventDispatcher = EventDispatcher()
    val isInitialized: Boolean get() = initialized

    private inner class RefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Logger.enabled) {
                Logger.debugFormat("WidgetHost", "onReceive: intent=%s", intent)
            }
            dispatchWidgetIntent(intent)
        }
    }

    companion object {
        /** Analytics names of the widget providers, indexed by provider id (0 is unused). */
        fun providerIds(): List<String> = listOf("none", "mini", "nano", "forecast", "inspector", "clock", "clock_small")
    }

    private fun dispatchWidgetIntent(intent: Intent) {
        // Intents without the extra read as -1 and are ignored.
        val widgetId = intent.getIntExtra("extra_widget_id", -1)
        if (widgetId == -1) return
        val controller = controllers.get(widgetId)
        val problem = String.format("WidgetController NOT found for widgetId=%d", widgetId)
        Checks.logIfNull(controller, problem)
        if (controller == null) {
            val message = String.format(
                "widgets total=%d,widgetId=%d,onIntent=%s",
                controllers.size(),
                widgetId,
                intent
            )
            DebugFlags.log("WidgetController NOT found", message)
            return
        }
        controller.refreshWeather()
    }

    private fun registerController(widgetId: Int, controller: WidgetController) {
        controllers.put(widgetId, controller)
        onControllersChanged()
        registerRefreshReceiver()
        widgetEvents.fire(widgetId)
    }

    /**
     * The widgets' update service runs while any widget has a controller: it is sticky, so the
     * system starts it again, and with it a redraw of every widget, after it ends the process.
     */
    fun onControllersChanged() {
        val intent = Intent(context, WidgetUpdateService::class.java)
        // With no controllers left the service is stopped and the flag cleared, so the next
        // registration starts it again.
        if (controllers.size() == 0) {
            if (updateServiceStarted) context.stopService(intent)
            updateServiceStarted = false
            return
        }
        if (updateServiceStarted) return
        try {
            context.startService(intent)
            updateServiceStarted = true
        } catch (e: IllegalStateException) {
            // An app in the background may not start a service (Android 8): the next change tries again.
            Logger.warn("WidgetHost.onControllersChanged(), update service not started: $e")
        }
    }

    private fun registerRefreshReceiver() {
        // Registered at most once; later calls from registerController or removeController return
        // here.
        if (refreshReceiver != null) return
        var receiver = RefreshReceiver()
        refreshReceiver = receiver

        val intentFilter = IntentFilter("yo.widget.ACTION_REFRESH")
        // From API 33 the exported flag is passed; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED) else context.registerReceiver(receiver, intentFilter)

        if (Logger.enabled) {
            Logger.debug("WidgetHost", "registerReceiver: receiver registered")
        }
    }

    private fun restoreWidgets() {
        // Must run on the main thread with the host model loaded; otherwise it throws, and start()
        // then leaves initialized false.
        Clock.mainThreadInstance.assertThread()
        val model = Host.model
        if (!Host.isHostLoaded()) throw IllegalStateException("HostModel is not loaded yet")

        val widgetSettings = model.widgetStore
        val locationManager = Host.model.locationManager
        val widgetInfos = widgetSettings.getWidgets()
        if (Logger.enabled) {
            Log2.info("Restoring widgets, size=" + widgetInfos.size)
        }
        // One map is reused for every analytics event below, each time overwriting its single
        // value key.
        val map = HashMap<String, String>()
        val hasWidgets = widgetInfos.isNotEmpty()
        map["value"] = hasWidgets.toString()
        Analytics.logEvent("widgets_have", map)
        if (hasWidgets) {
            map["value"] = widgetSettings.getIconSet()
            Analytics.logEvent("widgets_icon_set", map)
        }
        val invalidWidgetIds = ArrayList<Int>()

        for (p in widgetInfos) {
            val resolved = locationManager.resolveId(p.locationId)
            val info = LocationInfoCollection.getOrNull(resolved)
            // A widget whose location info is not loaded is skipped before the bound check, so on
            // this pass it is neither purged nor given a controller.
            if (info == null) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("locationId", p.locationId)
                crashReporting.setStringKey("resolvedId", resolved)
                crashReporting.recordException(IllegalStateException("location info missing, skipped, loading info..."))
                if (resolved != null) DownloadLocationInfoWorker.enqueueDownload(resolved, "WidgetHost")
                continue
            }
            val providerId = p.providerId
            if (providerId == -1) continue
            // Maps the provider id to its analytics name, e.g. 3 gives forecast; ids at or past
            // the list size give ?.
            val id = if (providerId < providerIds().size) providerIds()[p.providerId] else "?"
            map["value"] = id
            Analytics.logEvent("widgets_provider", map)
            // The system returns null info for a widget id it no longer knows, and such widgets
            // are purged below.
            val bound = AppWidgetManager.getInstance(context).getAppWidgetInfo(p.id) != null
            if (Logger.enabled) {
                Logger.debug("restore widget, id=" + p.id + ", bound=" + bound + ", providerId=" + p.providerId)
            }
            if (!bound) {
                invalidWidgetIds += p.id
                continue
            }
            // createWidgetController registers but does not start the controller, so it is started
            // here; a null result means it was skipped.
            if (getController(p.id) == null) {
                val app = AppContext.get()
                val controller = createWidgetController(app.getContext(), p.providerId, p.id)
                controller?.start()
            }
        }

        for (id in invalidWidgetIds) {
            widgetSettings.removeWidget(id)
            Log2.info("widget purged, id=$id")
        }
        // The store is flushed only when at least one entry was purged.
        if (invalidWidgetIds.isEmpty()) return
        model.widgetStore.flushChanges()
    }

    fun createController(context: Context, providerId: Int, info: WidgetInfo): WidgetController {
        // Providers 5 and 6 share the clock controller; any id outside 1 to 6 throws.
        return when (providerId) {
            1 -> MiniWidgetController(context, info)
            2 -> NanoWidgetController(context, info)
            3 -> ForecastWidgetController(context, info)
            4 -> InspectorWidgetController(context, info)
            5, 6 -> ClockWidgetController(context, info)
            else -> throw RuntimeException("Unexpected widget provider id: $providerId")
        }
    }

    fun findHomeController(): WidgetController? {
        // Returns the first controller, in ascending widget id order, whose location id is exactly
        // #home; a null entry throws.
        val n = controllers.size()
        for (i in 0..<n) {
            val controller = controllers.get(controllers.keyAt(i)) ?: throw IllegalStateException("Required value was null.")
            if ("#home" == controller.locationHolder.location.id) {
                return controller
            }
        }
        return null
    }

    fun getController(widgetId: Int): WidgetController? {
        return controllers.get(widgetId)
    }

    val allControllers: List<WidgetController>
        get() {
            val result = ArrayList<WidgetController>()
            val n = controllers.size()
            for (i in 0..<n) {
                val key = controllers.keyAt(i)
                // Unlike the other loops, null entries are skipped here rather than thrown on.
                controllers.get(key)?.let { result.add(it) }
            }
            return result
        }

    fun getWidgetSize(providerId: Int): WidgetOptions {
        // Returns fixed dp sizes with min equal to max for each provider, e.g. 3 gives 304 by 153.
        // Widths for 1, 4, 5 and 6 come from dimension resources, and unknown ids throw.
        return when (providerId) {
            1 -> {
                val minWidth = DimenUtils.getDimenDp(context, R.dimen.mini_widget_min_width)
                WidgetOptions(minWidth, 68, minWidth, 68)
            }
            2 -> {
                WidgetOptions(58, 68, 58, 68)
            }
            3 -> {
                WidgetOptions(304, 153, 304, 153)
            }
            4 -> {
                val minWidth = DimenUtils.getDimenDp(context, R.dimen.inspector_widget_min_width)
                WidgetOptions(minWidth, 145, minWidth, 145)
            }
            5 -> {
                val minWidth = DimenUtils.getDimenDp(context, R.dimen.clock_widget_min_width)
                WidgetOptions(minWidth, 145, minWidth, 145)
            }
            6 -> {
                val minWidth = DimenUtils.getDimenDp(context, R.dimen.small_clock_widget_min_width)
                WidgetOptions(minWidth, 58, minWidth, 58)
            }
            else -> {
                throw IllegalStateException("Unexpected widget provider id: $providerId")
            }
        }
    }

    fun onWidgetConfigFinished(providerId: Int, widgetId: Int, locationId: String, isHome: Boolean) {
        if (Logger.enabled) {
            Logger.debug("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId)
        }
        if ("" == LocationId.stripGn(locationId)) {
            throw IllegalArgumentException("locationId is an empty string")
        }
        val model = Host.model
        val widgetSettings = model.widgetStore
        // The stored info is created if missing, then updated and flushed before any controller is
        // touched, so the settings are saved even if no controller is created below.
        var p = widgetSettings.getWidget(widgetId)
        if (p == null) {
            p = WidgetInfo(widgetId, providerId, locationId)
            widgetSettings.addWidget(p)
        }
        p.locationId = locationId
        p.isShowControls = isHome
        YoModel.options.invalidate()
        widgetSettings.markDirty()
        widgetSettings.flushChanges()

        val n = controllers.size()
        for (i in 0..<n) {
            val key = controllers.keyAt(i)
            // Every other live controller reselects its location; the configured widget itself is
            // handled after the loop.
            if (key == widgetId) continue
            val controller = controllers.get(key) ?: throw IllegalStateException("Required value was null.")
            if (!controller.disposed) {
                controller.selectLocation()
            }
        }

        val controller = controllers.get(widgetId)
        if (controller != null) {
            controller.selectLocation()
        } else {
            val resolved = model.locationManager.resolveId(locationId)
            val info = LocationInfoCollection.getOrNull(resolved)
            // Without loaded location info the widget keeps its saved settings but gets no
            // controller here, and unlike the restore path no download is queued.
            if (info == null) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("locationId", locationId)
                crashReporting.setStringKey("resolvedId", resolved)
                crashReporting.recordException(IllegalStateException("locationInfo missing"))
                return
            }
            // A new controller is registered before it is started, so the update service and
            // refresh receiver are set up first.
            val c = createController(AppContext.get().getContext(), providerId, p)
            registerController(widgetId, c)
            c.start()
        }
    }

    /** The live controllers, in widget id order. */
    fun getWidgetControllers(): List<WidgetController> = (0 until controllers.size()).map { controllers.valueAt(it) }

    /** Refreshes every widget, e.g. after its settings changed. */
    fun updateWidgets() = updateAllControllers()

    /**
     * A null entry throws; disposed controllers are skipped.
     */
    fun updateAllControllers() {
        val n = controllers.size()
        for (i in 0..<n) {
            val key = controllers.keyAt(i)
            val controller = controllers.get(key) ?: throw IllegalStateException("Required value was null.")
            if (!controller.disposed) {
                controller.selectLocation()
            }
        }
    }

    fun start() {
        // initialized is set only if restoreWidgets returns without throwing.
        restoreWidgets()
        initialized = true
    }

    fun resumeControllers() {
        val n = controllers.size()
        for (i in 0..<n) {
            val next = controllers.keyAt(i)
            val k = controllers.get(next) ?: throw IllegalStateException("Required value was null.")
            // Starts only controllers not yet started, so repeated calls never start one twice.
            if (!k.isStarted) {
                k.start()
            }
        }
    }

    fun removeController(widgetId: Int) {
        controllers.remove(widgetId)
        // Stops the update service when this was the last controller.
        onControllersChanged()
        registerRefreshReceiver()
    }

    fun createWidgetController(context: Context, providerId: Int, widgetId: Int): WidgetController? {
        if (Logger.enabled) {
            Logger.debug("widgetCreated(), widgetId=$widgetId")
        }
        if (providerId == -1) {
            Logger.warn("WidgetHost.widgetCreated(), providerId is -1, skipped")
            return null
        }
        // An existing controller for the id is kept, and null is returned just as for a skipped
        // widget.
        var k = controllers.get(widgetId)
        if (k != null) {
            Logger.warn("WidgetHost.widgetCreated(), widgetController already exists, widgetId=$widgetId, skipped")
            return null
        }
        val model = Host.model
        val widgetSettings = model.widgetStore
        var p = widgetSettings.getWidget(widgetId)
        if (p == null) {
            // A widget with no stored info is saved with the #home location.
            p = WidgetInfo(widgetId, providerId, "#home")
            widgetSettings.addWidget(p)
        }

        val resolved = model.locationManager.resolveId(p.locationId)
        val info = LocationInfoCollection.getOrNull(resolved)
        if (info == null) {
            val crashReporting = CrashReporting
            crashReporting.setStringKey("resolvedId", resolved)
            crashReporting.recordException(IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"))
            if (resolved != null) DownloadLocationInfoWorker.enqueueDownload(resolved, "WidgetHost")
            return null
        }

        // The controller is registered but not started; the caller starts it.
        k = createController(context, providerId, p)
        registerController(widgetId, k)
        return k
    }
}
