/*
 * Holds the alerts that one provider reports for a location's area; readJson restores it and
 * writeJson saves it under a named key of a parent map, with each WeatherAlert reading and writing
 * its own object inside the "alerts" array. Ranking rests on the order of Cwf.ALERT_SEVERITY_SET:
 * sortedAlerts and findCompositeIcon use an alert's index there, where a severity missing from the
 * set gets index -1 and sorts last. findMaxUnreadSeverity instead ranks through
 * Cwf.compareSeverity and skips alerts marked read in WeatherManager.alertInfoSet.
 */
package yo.lib.mp.model.weather.alert

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather alerts a provider reports for one location's area.
 */
class WeatherAlertReport(val locationId: String) {
    class Area(val name: String?)

    class Provider(val id: String?, val name: String?, val url: String?)

    var alerts: List<WeatherAlert> = emptyList()
        private set

    var area: Area = Area(null)
        private set

    var provider: Provider? = null
        private set

    /**
     * Most severe first; alerts of one severity by onset.
     */
    val sortedAlerts: List<WeatherAlert>
        get() = alerts.sortedWith(compareByDescending<WeatherAlert> { Cwf.ALERT_SEVERITY_SET.indexOf(it.severity) }.thenBy { it.onset })

    /**
     * The most severe of the alerts not read yet, null when all are read.
     */
    fun findMaxUnreadSeverity(): String? {
        // Read state is shared, keyed by alert id, and lives outside the report.
        val infos = WeatherManager.alertInfoSet.infos
        var max: String? = null
        for (alert in alerts) {
            // An alert with no entry in the set, or an entry not marked read, counts as unread.
            if (infos[alert.id]?.isRead == true) continue
            // The first unread alert sets max; a later one replaces it only when compareSeverity
            // ranks it strictly higher, so equal severities keep the earlier one.
            if (max == null || Cwf.compareSeverity(alert.severity, max) > 0) {
                max = alert.severity
            }
        }
        // Null when the report has no alerts or every one of them is read.
        return max
    }

    /**
     * The alert whose icon stands for the whole report: the most severe one, null for an empty
     * report.
     */
    fun findCompositeIcon(): WeatherAlert? = sortedAlerts.firstOrNull()

    /**
     * The written object always holds "area" and "alerts", while "provider" appears only when the
     * report has one; alerts keep their list order, not the sorted order.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>, name: String) {
        val map = JsonUtils.putNewObject(parent, name)
        val areaMap = JsonUtils.putNewObject(map, "area")
        JsonUtils.putString(areaMap, "name", area.name)
        provider?.let {
            val providerMap = JsonUtils.putNewObject(map, "provider")
            JsonUtils.putString(providerMap, "id", it.id)
            JsonUtils.putString(providerMap, "name", it.name)
            JsonUtils.putString(providerMap, "url", it.url)
        }
        val array = alerts.map { alert ->
            val alertMap = LinkedHashMap<String, JsonElement>()
            alert.writeJson(alertMap)
            JsonObject(alertMap)
        }
        JsonUtils.putArray(map, "alerts", JsonArray(array))
    }

    companion object {
        @JvmStatic
        fun readJson(locationId: String, json: JsonObject): WeatherAlertReport {
            val report = WeatherAlertReport(locationId)
            report.area = Area(JsonUtils.getString(JsonUtils.getObject(json, "area"), "name"))
            val providerJson = JsonUtils.getObject(json, "provider")
            // Without a provider object the report keeps provider null, so a later writeJson
            // leaves the key out again.
            if (providerJson != null) {
                report.provider = Provider(
                    JsonUtils.getString(providerJson, "id"),
                    JsonUtils.getString(providerJson, "name"),
                    JsonUtils.getString(providerJson, "url")
                )
            }
            val alerts = ArrayList<WeatherAlert>()
            JsonUtils.getArray(json, "alerts")?.forEach { entry ->
                val alert = (entry as? JsonObject)?.let { WeatherAlert.readJson(locationId, it) }
                if (alert != null) alerts.add(alert)
            }
            report.alerts = alerts
            return report
        }
    }
}
