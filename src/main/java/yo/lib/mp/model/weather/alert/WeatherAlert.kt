/*
 * Holds one weather alert and moves it to and from JSON: readJson builds it from a stored object,
 * writeJson puts its fields back into a map, and safeExpiredGmt, isExpired and resolveIconId work
 * out from the stored fields when the alert lapses and which icon to show. The three times are
 * kept as GMT milliseconds, written as formatted GMT text only when defined, and read back through
 * TimeUtils.parseGmt.
 */
package yo.lib.mp.model.weather.alert

import app.time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.weather.Cwf

/**
 * One weather alert of a location's alert report. Times are GMT milliseconds, 0 when unknown;
 * severity is one of Cwf.ALERT_SEVERITY_SET.
 */
class WeatherAlert(
    val id: String,
    val locationId: String
) {
    var title: String = ""
    var summary: String = ""
    var description: String? = null
    var instruction: String? = null
    var severity: String = Cwf.ALERT_SEVERITY_UNKNOWN
    var iconId: String? = null
    var onset: Long = 0L
    var ends: Long = 0L
    var expires: Long = 0L

    /**
     * When the alert stops being of use: its expiry, else its end, else now.
     */
    val safeExpiredGmt: Long
        get() = when {
            // Expiry wins over end even when both are defined; with neither defined the result is
            // the current time.
            !TimeUtils.isUndefined(expires) -> expires
            !TimeUtils.isUndefined(ends) -> ends
            else -> System.currentTimeMillis()
        }

    /**
     * Compares with the clock at call time; for example expires 1000 with now 2000 gives true, and
     * expires 3000 gives false.
     */
    fun isExpired(): Boolean = safeExpiredGmt < System.currentTimeMillis()

    /**
     * The alert's own icon, else the one its severity calls for, else the generic alert icon.
     */
    fun resolveIconId(): String = iconId ?: Cwf.iconIdForSeverity(severity) ?: DEFAULT_ICON_ID

    /**
     * Undefined times leave their keys out of the map altogether, so readJson then finds no text
     * for them.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", id)
        JsonUtils.putString(map, "title", title)
        JsonUtils.putString(map, "summary", summary)
        JsonUtils.putString(map, "description", description)
        JsonUtils.putString(map, "instruction", instruction)
        JsonUtils.putString(map, "severity", severity)
        JsonUtils.putString(map, "iconId", iconId)
        if (!TimeUtils.isUndefined(onset)) JsonUtils.putString(map, "onset", TimeUtils.formatGmt(onset))
        if (!TimeUtils.isUndefined(ends)) JsonUtils.putString(map, "ends", TimeUtils.formatGmt(ends))
        if (!TimeUtils.isUndefined(expires)) JsonUtils.putString(map, "expires", TimeUtils.formatGmt(expires))
    }

    override fun toString(): String {
        return "id=$id, severity=$severity, onset=${TimeUtils.formatGmt(onset)}, ends=${TimeUtils.formatGmt(ends)}"
    }

    companion object {
        const val DEFAULT_ICON_ID = "alert_outline"

        /**
         * Null when the alert has no id.
         */
        @JvmStatic
        fun readJson(locationId: String, json: JsonObject): WeatherAlert? {
            // The id is the only required field; every other field falls back to a default when
            // missing.
            val id = JsonUtils.getString(json, "id") ?: return null
            val alert = WeatherAlert(id, locationId)
            alert.title = JsonUtils.getString(json, "title") ?: ""
            // A missing summary falls back to the title just read, so an alert that has only a
            // title still has a summary to show.
            alert.summary = JsonUtils.getString(json, "summary") ?: alert.title
            alert.description = JsonUtils.getString(json, "description")
            alert.instruction = JsonUtils.getString(json, "instruction")
            // A missing severity becomes the unknown severity, which keeps severity non-null for
            // sorting and comparing.
            alert.severity = JsonUtils.getString(json, "severity") ?: Cwf.ALERT_SEVERITY_UNKNOWN
            alert.iconId = JsonUtils.getString(json, "iconId")
            alert.onset = TimeUtils.parseGmt(JsonUtils.getString(json, "onset"))
            alert.ends = TimeUtils.parseGmt(JsonUtils.getString(json, "ends"))
            alert.expires = TimeUtils.parseGmt(JsonUtils.getString(json, "expires"))
            return alert
        }
    }
}
