/*
 * Keeps, for one first home id, which weather provider id to use for the current and forecast
 * requests, and persists that choice as JSON. buildFromJson creates an instance from stored JSON.
 * setProvider changes a choice and asks the WeatherManager host to invalidate. writeJson
 * serializes the home id and both provider ids back into a map.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtils

import app.telemetry.CrashReporting

class FirstHomeWeatherProviders(host: WeatherManager, firstHomeId: String?) {
    private val myProviders: MutableMap<String, String?> = HashMap<String, String?>()
    private val myHost: WeatherManager
    val firstHomeId: String

    /**
     * Throws IllegalStateException when firstHomeId is null, so every instance has an id.
     */
    init {
        checkNotNull(firstHomeId) { "firstHomeId is null" }
        myHost = host
        this.firstHomeId = firstHomeId
    }

    private fun invalidate() {
        myHost.invalidate()
    }

    /**
     * Stores the ids under "current" and "forecast", the same keys writeJson reads. Ids set under
     * other request ids stay in memory but are never written.
     */
    private fun readJson(json: JsonObject) {
        myProviders.put("current", JsonUtils.getString(json, "currentProviderId"))
        myProviders.put("forecast", JsonUtils.getString(json, "forecastProviderId"))
    }

    /**
     * Throws IllegalStateException for a requestId not in WeatherRequest.WEATHER_REQUESTS. Returns
     * null when no provider was stored for it.
     */
    fun getProvider(requestId: String): String? {
        check(WeatherRequest.WEATHER_REQUESTS.contains(requestId)) { "Unexpected requestId=" + requestId }
        return myProviders.get(requestId)
    }

    fun setProvider(requestId: String, value: String?) {
        check(WeatherRequest.WEATHER_REQUESTS.contains(requestId)) { "Unexpected requestId=" + requestId }
        // Unchanged values return early, so the host is invalidated only on a real change.
        if (getProvider(requestId) == value) return
        myProviders.put(requestId, value)
        invalidate()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        check(firstHomeId != null) { "myFirstHomeId is null" }
        JsonUtils.putString(map, "firstHomeId", firstHomeId)
        JsonUtils.putString(map, "currentProviderId", myProviders.get("current"))
        JsonUtils.putString(map, "forecastProviderId", myProviders.get("forecast"))
    }

    companion object {
        @JvmStatic
        fun buildFromJson(host: WeatherManager, obj: JsonObject?): FirstHomeWeatherProviders? {
            // Returns null for null input. JSON without firstHomeId also gives null, after the
            // JSON is attached to a crash report rather than throwing.
            if (obj == null) return null
            var firstHomeId: String? = JsonUtils.getString(obj, "firstHomeId")
            if (firstHomeId == null) {
                CrashReporting.setStringKey("json", JsonUtils.toJsonString(obj))
                CrashReporting.recordException(IllegalStateException("firstHomeId missing"))
                return null
            }
            val result = FirstHomeWeatherProviders(host, firstHomeId)
            result.readJson(obj)
            return result
        }
    }
}
