/*
 * Caches one moment's weather plus an optional weather alert report. The data is split across two
 * pairs of overridden hooks: doReadJson and doWriteJson handle the alert report, while
 * doReadWeatherJson and doWriteWeatherJson handle the weather itself. Reading an alert report also
 * updates the shared WeatherManager.alertInfoSet, so loading a record affects more than this
 * object.
 */
package yo.lib.mp.model.weather.cache

import json.asJsonObjectOrNull
import json.asJsonPrimitiveOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import app.telemetry.CrashReporting
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String): WeatherCacheRecord(locationId, requestId, providerId) {

    @JvmField
    var weather: MomentWeather = MomentWeather()

    var alertReport: WeatherAlertReport? = null

    override fun createCopy(): WeatherCacheRecord {
        val copy = CurrentWeatherRecord(this.locationId, this.requestId, this.providerId)
        // The weather is duplicated through MomentWeather.clone and cast back, but the alertReport
        // reference is shared between the original and the copy.
        copy.weather = this.weather.clone() as MomentWeather
        copy.alertReport = this.alertReport
        return copy
    }

    override fun doReadJson(json: JsonObject?) {
        readAlertReportJson(JsonUtils.getByPath(json, "alertReport")?.asJsonObjectOrNull())
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        // A null weather object leaves the record untouched, including isWeatherLoaded, which
        // stays false for a fresh record.
        if (json == null) return
        // Current weather is not expected to carry forecast intervals, report it if it does
        if (json["intervals"]?.asJsonObjectOrNull() != null) {
            val error = IllegalStateException("Current weather includes intervals")
            CrashReporting.setStringKey("requestId", this.requestId)
            CrashReporting.setStringKey("jsonWeather", JsonUtils.toJsonString(json))
            CrashReporting.recordException(error)
        }
        // Taken from provider.id inside the weather JSON, and becomes null when that path is
        // absent or not a primitive, even if an earlier read had set it.
        this.sourceProviderId = json["provider"]?.asJsonObjectOrNull()?.get("id")?.asJsonPrimitiveOrNull()?.content
        this.weather.readJson(json)
        this.isWeatherLoaded = true
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        this.alertReport?.writeJson(map, "alertReport")
    }

    override fun doWriteWeatherJson(map: MutableMap<String, JsonElement>) {
        this.weather.writeJson(map)
    }

    fun getUpdateTime(): Long {
        return this.weather.updateTime.value
    }

    fun readAlertReportJson(json: JsonObject?) {
        // A null input clears the report, and alertInfoSet is updated in either case, so a missing
        // report is pushed to it as null as well.
        this.alertReport = if (json == null) null else WeatherAlertReport.readJson(this.locationId, json)
        WeatherManager.alertInfoSet.updateWithReport(this.alertReport)
    }

    override fun toString(): String {
        return "${super.toString()}: location=${this.locationId}, request=${this.requestId}, provider=${this.providerId}, have = ${this.weather.have}"
    }
}
