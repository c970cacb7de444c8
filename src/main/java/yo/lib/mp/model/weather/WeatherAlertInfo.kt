/*
 * Holds the state kept for one weather alert: its id, the GMT time after which it counts as
 * expired, and whether it has been read. Changing isRead only marks the object dirty, and
 * listeners on onChange hear about it when apply() is called later, so callers can batch changes
 * but must call apply() to publish them. writeJson and readJson pass the three values through a
 * JSON object, with the expiry stored as a formatted GMT string.
 */
package yo.lib.mp.model.weather

import app.time.TimeUtils
import app.telemetry.CrashReporting
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils

class WeatherAlertInfo(val id: String, val expiredGmt: Long) {
    private var isInvalid = false
    var isRead: Boolean = false
        set(value) {
            // Setting the same value does nothing, so it neither marks the object dirty nor makes
            // a later apply() dispatch.
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    @JvmField
    var onChange = EventDispatcher()

    private fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(this)
    }

    fun copy(): WeatherAlertInfo {
        val result = WeatherAlertInfo(id, expiredGmt)
        result.isRead = this.isRead
        return result
    }

    fun isExpired(): Boolean {
        // Throws IllegalStateException when the expiry is NaN instead of comparing against it.
        check(!TimeUtils.isNaN(expiredGmt)) { "expirationGmt is NaN" }
        return TimeUtils.currentGmt() > expiredGmt
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", id)
        JsonUtils.putString(map, "expires", TimeUtils.formatGmt(expiredGmt))
        JsonUtils.putBoolean(map, "read", isRead)
    }

    companion object {
        fun readJson(json: JsonObject): WeatherAlertInfo? {
            val id = JsonUtils.getString(json, "id")
            if (id == null) {
                // Without an id or expiry the entry cannot be used, so the failure is reported and
                // null is returned for the caller to skip.
                CrashReporting.logException(IllegalStateException("id missing"))
                return null
            }
            val expiredGmtString = JsonUtils.getString(json, "expires")
            if (expiredGmtString == null) {
                CrashReporting.logException(IllegalStateException("expires missing"))
                return null
            }
            val expiredGmt = TimeUtils.parseGmt(expiredGmtString)
            val result = WeatherAlertInfo(id, expiredGmt)
            result.isRead = JsonUtils.getBoolean(json, "read")
            return result
        }
    }

}
