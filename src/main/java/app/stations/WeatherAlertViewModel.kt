/*
 * Loads one weather alert for a location from the weather cache, without blocking, and publishes
 * it. loadAlert requests the "current" weather record. Its callback picks the alert with the
 * matching id and fires alertReportEvent with the whole report, which may be null. It then sets
 * areaNameEvent to the report's area name and marks the alert's info as read. Once onDispose has
 * run, the callback returns without doing anything.
 */
package app.stations

import app.telemetry.CrashReporting
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlert
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * View model for weather alert details page.
 */
class WeatherAlertViewModel: ViewModel() {
  val alertReportEvent = EventDispatcher()
  var alert: WeatherAlert? = null
    private set

  private var locationId: String? = null
  private var alertId: String? = null

  /**
   * Read by the cache callback, which may run after the view model has been disposed.
   */
  private var disposed = false

  val title: String = Strings.localize("Weather Alerts")
  val areaNameEvent = ObservableValue<String?>(null)

  fun loadAlert(locationId: String, alertId: String) {
    this.locationId = locationId
    this.alertId = alertId
    val request = YoModel.locationManager.createWeatherRequest(locationId, "current")
    val weatherCache = WeatherManager.getCache()
    weatherCache.asyncRequestRecord(request, object: WeatherCacheRecord.Callback {
      override fun run(record: WeatherCacheRecord?) {
        if (disposed) return
        // Cleared before anything else, so an earlier area name does not survive a missing record
        // or report.
        areaNameEvent.value = null
        if (record == null) {
          CrashReporting.instance.report(IllegalStateException("record is null"))
          return
        }
        // Any record that is not a CurrentWeatherRecord throws ClassCastException here.
        val alertReport = (record as CurrentWeatherRecord).alertReport
        // alert is null when the report is missing or has no alert with this id. The event fires
        // before the null check, so listeners can receive null.
        alert = alertReport?.alerts?.find { it.id == alertId }
        alertReportEvent.fire(alertReport)
        if (alertReport == null) {
          CrashReporting.instance.report(IllegalStateException("alertReport is null"))
          return
        }
        areaNameEvent.value = alertReport.area.name

        val alertInfoSet = WeatherManager.alertInfoSet
        val info = alertInfoSet.infos[alertId]
        // Throws if the alert info set has no entry for alertId. The single info is applied first,
        // then the whole set.
        checkNotNull(info).apply {
          isRead = true
          apply()
        }
        alertInfoSet.apply()
      }
    })
  }

  override fun onDispose() {
    disposed = true
  }

}
