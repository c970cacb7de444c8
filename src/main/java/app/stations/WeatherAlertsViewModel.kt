/*
 * Loads the current-weather cache record for a location and publishes its alert report through
 * alertsSignal and the area name through areaNameState. It also marks every unexpired alert in the
 * report as read and saves the alert info set. The cache answers asynchronously, so the disposed
 * flag keeps the callback from acting after onDispose.
 */
package app.stations

import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.StateHolder
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import app.telemetry.CrashReporting

/**
 * View-model for Weather Alerts screen
 */
class WeatherAlertsViewModel : ViewModel() {
    private var locationId: String? = null
    /**
     * Set by onDispose and checked first in the cache callback.
     */
    private var disposed: Boolean = false
    val alertsSignal = EventDispatcher()
    val title = Strings.get("Weather Alerts")
    val areaNameState = StateHolder<String?>(null)

    fun loadAlerts(locationId: String) {
        this.locationId = locationId
        val request = YoModel.locationManager.createWeatherRequest(locationId, "current")
        WeatherManager.getCache().asyncRequestRecord(request, object: WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                if (disposed) return
                // The area name is reset before each result, so a missing record or report leaves
                // it null.
                areaNameState.value = null
                if (record == null) {
                    CrashReporting.report(IllegalStateException("record is null"))
                    return
                }
                val alertReport = (record as CurrentWeatherRecord).alertReport
                // Listeners get the report even when it is null, before the null case is reported.
                alertsSignal.dispatch(alertReport)
                if (alertReport == null) {
                    CrashReporting.report(IllegalStateException("alertReport is null"))
                    return
                }
                areaNameState.value = alertReport.area.name
                val alertInfoSet = WeatherManager.alertInfoSet
                for (alert in alertReport.alerts) {
                    if (alert.isExpired()) continue
                    // Each unexpired alert must already have an entry in alertInfoSet, or this
                    // throws. Each entry is applied, and then the whole set is applied once.
                    val info = alertInfoSet.infos.get(alert.id) ?: error("Required value was null.")
                    info.isRead = true
                    info.apply()
                }
                alertInfoSet.apply()
            }
        })
    }

    override fun onDispose() {
        disposed = true
    }
}
