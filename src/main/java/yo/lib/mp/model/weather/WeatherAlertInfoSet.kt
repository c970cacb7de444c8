/*
 * Keeps alert infos keyed by alert id, in insertion order, and tells listeners when the set
 * changes. Each info added here gets onInfoChange as a listener, so a read-flag change on one info
 * marks the whole set dirty once that info's apply() runs. apply() first drops expired infos, then
 * dispatches onChange only if the set was marked dirty. Infos come from saved JSON through
 * readAlertsJson or from a server report through updateWithReport, and writeAlertsJson stores them
 * back under the same alerts key.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WeatherAlertInfoSet {
    private var isInvalid = false
    @JvmField
    var onChange = EventDispatcher2()

    var infos: MutableMap<String, WeatherAlertInfo> = LinkedHashMap()
        private set

    private fun invalidate() {
        isInvalid = true
    }

    internal fun onInfoChange(info: WeatherAlertInfo) {
        invalidate()
    }


    private fun purge() {
        val list = this.infos
        // Loops over a snapshot of the keys because entries are removed inside the loop, and
        // removing from the live key set while iterating it would throw
        // ConcurrentModificationException.
        for (key in list.keys.toSet()) {
            val info = list[key] ?: continue
            if (!info.isExpired()) continue
            info.onChange.remove(::onInfoChange)
            list.remove(key)
        }
    }

    fun apply() {
        purge()
        // Dropping expired infos does not by itself mark the set dirty, so a purge alone
        // dispatches nothing.
        if(!isInvalid) return
        isInvalid = false
        onChange.dispatch()
    }

    fun copy(): WeatherAlertInfoSet {
        val result = WeatherAlertInfoSet()
        val infos = this.infos.toMutableMap()
        for(entry in infos.entries) {
            infos.put(entry.key, entry.value.copy())
        }
        result.infos = infos
        return result
    }

    fun readAlertsJson(json: JsonElement?) {
        val alerts = JsonUtils.getArray(json, "alerts")
        val infos = kotlin.collections.LinkedHashMap<String, WeatherAlertInfo>()
        if (alerts != null) {
            for (entry in alerts) {
                val info = WeatherAlertInfo.readJson(entry as JsonObject)
                if (info == null) continue
                infos.put(info.id, info)
                info.onChange.add(::onInfoChange)
            }
        }
        // The whole map is replaced, so entries absent from the JSON are dropped; this neither
        // marks the set dirty nor dispatches.
        this.infos = infos
    }

    fun updateWithReport(report: WeatherAlertReport?) {
        if (report == null) return
        for(alert in report.alerts) {
            // Only alerts not seen before get a new info, so an existing info keeps its read flag
            // and its expiry.
            if (infos[alert.id] == null) {
                // keep the alert info for one day after the alert expires
                val info = WeatherAlertInfo(alert.id, alert.safeExpiredGmt + 86400000L)
                info.onChange.add(::onInfoChange)
                infos.put(alert.id, info)
            }
            invalidate()
        }
        apply()
    }

    fun writeAlertsJson(parent: MutableMap<String, JsonElement>) {
        val alertsArray = ArrayList<JsonObject>()
        for (entry in this.infos.entries) {
            val value = entry.value
            val json = kotlin.collections.LinkedHashMap<String, JsonElement>()
            value.writeJson(json)
            alertsArray.add(JsonObject(json))
        }
        JsonUtils.putArray(parent, "alerts", JsonArray(alertsArray))
    }
}
