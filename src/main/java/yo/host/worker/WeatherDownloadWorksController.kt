/*
 * Keeps WorkManager's periodic weather downloads in line with what currently needs weather: the
 * ongoing notification, an active wallpaper, and each widget. start validates once and subscribes
 * to notification state, wallpaper activity, widget, remote config and options changes; each of
 * these events runs validateWorks again, and stop unsubscribes. validateWorks builds the set of
 * wanted location and request keys and cancels unfinished tagged works outside that set. It then
 * enqueues each wanted key, and KEEP leaves works that already exist unchanged. It also recomputes
 * hasHomeWork and hasForecastWork on each pass.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.android.DeviceUtils
import app.options.NotificationOptions
import app.startup.Host
import app.telemetry.CrashReporting
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import java.util.UUID

class WeatherDownloadWorksController {
    /**
     * Set during validateWorks when the home location needs current weather; hasForecastWork does
     * the same for home forecast.
     */
    var hasHomeWork = false
        private set
    var hasForecastWork = false
        private set
    /**
     * Cleared only by remoteConfigCallback; while false, validateWorks schedules nothing.
     */
    private var enabled = true

    private val ongoingListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val b = Host.ongoingNotificationController?.isStarting
            Log2.i("WeatherDownloadWorksController.onOngoingNotificationSwitch(), b=${b}")
            validateWorks()
        }
    }

    private val wallpaperCallback = {
        Log2.i("onWallpaperInstalledSwitch(), b=${Host.isActive}")
        validateWorks()
    }

    private val widgetCallback = {
        Log2.i("onWidgetInfosChange()")
        validateWorks()
    }

/**
 * Downloads are disabled only when aggressive background download is allowed and the remote
 * disable flag is also set.
 */
private val remoteConfigCallback = {
    val enable = !(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
      && YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))
    enabled = enable
    validateWorks()
}

    private val optionsListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            validateWorks()
        }
    }

    private fun validateWorks() {
        val workManager = WorkManager.getInstance(Host.context)
        val model = Host.model
        val workInfosFuture = workManager.getWorkInfosByTag("weather_download")
        // While disabled, only works in the RUNNING state are cancelled; enqueued works stay
        // scheduled. The get() calls block until WorkManager answers.
        if (!enabled) {
            val jobs: List<WorkInfo> = workInfosFuture.get()
            for (info in jobs) {
                if (info.state == WorkInfo.State.RUNNING) {
                    workManager.cancelWorkById(info.id)
                }
            }
            return
        }
        val locationManager = model.locationManager
        val keys = HashMap<String, WorkKey>()
        val controller = Host.ongoingNotificationController
        val haveOngoingNotification = controller != null && controller.isStarting
        Log2.i("WeatherDownloadWorksController.validateWorks(), haveOngoingNotification=${haveOngoingNotification}")
        val wallpaper = Host.isActive
        hasHomeWork = false
        hasForecastWork = false
        if (haveOngoingNotification || wallpaper) {
            // The wallpaper takes precedence, so the home keys carry "wallpaper" when both the
            // wallpaper and the notification are active.
            val clientItem = if (wallpaper) "wallpaper" else "notification"
            hasHomeWork = true
            val homeCurrentKey = WorkKey(locationManager.resolveHomeId(), "current", clientItem)
            // Keys are indexed by "locationId/requestId", and widget keys are only added when
            // their entry is missing, so these earlier home keys keep their clientItem.
            keys[homeCurrentKey.uniqueName()] = homeCurrentKey
            if (NotificationOptions.isEnableForecast) {
                hasForecastWork = true
                val homeForecastKey = WorkKey(locationManager.resolveHomeId(), "forecast", clientItem)
                keys[homeForecastKey.uniqueName()] = homeForecastKey
            }
        }
        val infoList = model.widgetStore.getWidgets()
        val n = infoList.size
        for (i in 0 until n) {
            val info = infoList[i]
            // The widget's raw id is checked for the home alias before it is resolved to a real
            // id.
            val isHome = "#home" == info.locationId
            if (isHome) {
                hasHomeWork = true
            }
            val locationId = locationManager.resolveId(LocationId.normalizeId(info.locationId)) ?: throw IllegalStateException("Required value was null.")
            val currentKey = locationId + "/" + "current"
            if (keys[currentKey] == null) {
                keys[currentKey] = WorkKey(locationId, "current", "widget")
            }
            // Only widgets with providerId 3 or 6 add a forecast key.
            if (info.providerId == 3 || info.providerId == 6) {
                if (isHome) {
                    hasForecastWork = true
                }
                val forecastKey = locationId + "/" + "forecast"
                if (keys[forecastKey] == null) {
                    keys[forecastKey] = WorkKey(locationId, "forecast", "widget")
                }
            }
        }
        // Collects the ids of all works registered under the unique names of the wanted keys.
        val verifiedIdSet: MutableSet<UUID> = LinkedHashSet()
        for (entry in keys.entries) {
            val key = entry.value
            val future = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.buildUniqueName(key.locationId, key.requestId))
            for (workInfo in future.get()) {
                verifiedIdSet.add(workInfo.id)
            }
        }
        for (i in 0 until workInfosFuture.get().size) {
            val workInfo = workInfosFuture.get()[i]
            // Any tagged work that is not finished and not among the wanted works is cancelled.
            if (!verifiedIdSet.contains(workInfo.id) && !workInfo.state.isFinished) {
                workManager.cancelWorkById(workInfo.id)
                Log2.i("work cancelled ${workInfo}")
            }
        }
        // Enqueueing happens for every wanted key whose location info is known.
        run {
            for (e in keys.entries) {
                val key = e.value
                val info = LocationInfoCollection.getOrNull(key.locationId)
                if (info == null) {
                    // The key's fields go into the crash report before the exception is recorded,
                    // and the key is then skipped.
                    CrashReporting.setStringKey("locationId", key.locationId)
                    CrashReporting.setStringKey("clientItem", key.clientItem)
                    CrashReporting.setStringKey("requestId", key.requestId)
                    CrashReporting.recordException(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                WeatherDownloadWorker.enqueueWork(key.locationId, key.requestId, key.clientItem)
            }
        }
    }

    fun start() {
        Log2.i("WeatherDownloadWorksController.start()")
        // Validation runs before subscribing; the notification listener is added only if the
        // controller exists at this point.
        validateWorks()
        val model = Host.model
        val ongoingSignal = Host.ongoingNotificationController?.stateEvents
        if (ongoingSignal != null) {
            ongoingSignal.add(ongoingListener)
        }
        Host.activeCountSignal2.add(wallpaperCallback)
        model.widgetStore.onChanged.add(widgetCallback)
        YoModel.remoteConfig.onChange.add(remoteConfigCallback)
        YoModel.options.onChange.add(optionsListener)
    }

    /** Stops revalidating: every listener start added is removed. */
    fun stop() {
        Log2.i("WeatherDownloadWorksController.stop()")
        Host.ongoingNotificationController?.stateEvents?.remove(ongoingListener)
        Host.activeCountSignal2.remove(wallpaperCallback)
        Host.model.widgetStore.onChanged.remove(widgetCallback)
        YoModel.remoteConfig.onChange.remove(remoteConfigCallback)
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * uniqueName, for example "123/current", is only the map key here; the WorkManager name adds
     * the "weather_download:" prefix through buildUniqueName.
     */
    private class WorkKey(val locationId: String, val requestId: String, val clientItem: String) {

        fun uniqueName(): String {
            return "${locationId}/${requestId}"
        }
    }
}
