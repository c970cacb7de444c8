/*
 * Persists user weather settings: the report button visibility, the weather keep time and a report
 * count. The button flag is stored as a value plus a set marker, so "never chosen" stays distinct
 * from an explicit false across reads and writes.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

object UserWeatherOptions: OptionsNode("userWeather") {
    private var isReportButtonVisibleValue: Boolean = false
    /**
     * True only when showReportButton was present in the JSON or was set through
     * setReportButtonVisible.
     */
    private var isReportButtonVisibleSet: Boolean = false
    /**
     * 15 minutes, which is 900000 ms.
     */
    private const val KEEP_WEATHER_MS = 15 * 60 * 1000L
    var reportCount: Long = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var keepWeatherMs: Long = KEEP_WEATHER_MS
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        isReportButtonVisibleValue = JsonUtils.getBoolean(json, "showReportButton", false)
        isReportButtonVisibleSet = json != null && json.containsKey("showReportButton")
        keepWeatherMs = JsonUtils.getLongOrDefault(json, "keepWeatherMs", KEEP_WEATHER_MS)
        reportCount = JsonUtils.getLongOrDefault(json, "reportCount", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Skipping the key while it is unset means the next read sees it as absent and keeps the
        // UI default.
        if (isReportButtonVisibleSet) {
            JsonUtils.putBoolean(parent, "showReportButton", isReportButtonVisibleValue)
        }
        JsonUtils.putLong(parent, "keepWeatherMs", keepWeatherMs)
        JsonUtils.putLong(parent, "reportCount", reportCount)
    }

    val isReportButtonVisible: Boolean
        get() = isReportButtonVisibleValue

    fun setReportButtonVisible(value: Boolean) {
        // Equal to a value already set means no change; setting false before anything was set
        // still marks it as set.
        if (isReportButtonVisibleSet && isReportButtonVisible == value) return

        // Example: in a fresh state both fields are false; setReportButtonVisible(false) passes
        // the guard and marks the value as set, and isReportButtonVisibleForUi changes from true
        // to false.
        isReportButtonVisibleSet = true
        isReportButtonVisibleValue = value
        invalidate()
    }

    // Shown unless the user has set it explicitly
    fun isReportButtonVisibleForUi(): Boolean {
        return if (isReportButtonVisibleSet) isReportButtonVisible else true
    }
}
