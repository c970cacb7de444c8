/*
 * Holds the cached weather for one location, request kind and provider, with its download
 * bookkeeping, and moves it to and from JSON. readJson and toJson wrap the subclass hooks
 * (doReadJson, doReadWeatherJson, doWriteJson, doWriteWeatherJson) around shared metadata. Both
 * download times pass through correctDownloadTime on every assignment, so times in the future are
 * clamped to now. isExpired compares the age since the last successful download with a fixed limit
 * per request kind. isUpdated and findNextDownloadGmt instead add outdatedAgeSec plus a cap to
 * that time.
 */
package yo.lib.mp.model.weather.cache

import app.time.TimeUtils
import app.telemetry.CrashReporting
import json.JsonCasts
import platform.StreetLife
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

abstract class WeatherCacheRecord(
    locationId: String,
    requestId: String,
    val providerId: String
) : Cloneable {
    /**
     * Set only through updateDownloadTime, so any value stored here has passed the future-time
     * correction; it is kept as a GMT string and parsed on demand.
     */
    var downloadTime: String? = null
        private set

    /**
     * Seconds the data stays current; the lookup methods read -1 as a request to use this field,
     * and findNextDownloadIntervalSec adds HTTP_CACHE_CAP_SEC to it.
     */
    @JvmField
    var outdatedAgeSec: Long = 0L

    @JvmField
    var stationId: String? = null

    /**
     * Time of the last successful download, as a GMT string.
     */
    private var successfulDownloadTime: String? = null

    /**
     * Decides whether writeJson emits the subclass and weather blocks; readJson sets it from
     * whether a weather object was present.
     */
    @JvmField
    var isWeatherLoaded: Boolean = false

    @JvmField
    var error: RsError? = null

    var sourceProviderId: String? = null

    var locationId: String = locationId
    var requestId: String = requestId

    @JvmField
    var isSavePending = false

    protected abstract fun createCopy(): WeatherCacheRecord

    /**
     * Times go through the update methods, so they are corrected again against the current clock;
     * locationId, requestId and providerId come only from what createCopy builds.
     */
    public override fun clone(): Any {
        val record = createCopy()
        record.updateDownloadTime(downloadTime)
        record.updateSuccessfulDownloadTime(successfulDownloadTime)
        record.outdatedAgeSec = outdatedAgeSec
        record.error = error
        record.stationId = stationId
        record.isWeatherLoaded = this.isWeatherLoaded
        return record
    }

    /**
     * Uses outdatedAgeSec; returns 0 when there has been no successful download.
     */
    fun findNextDownloadGmt(): Long = findNextDownloadGmt(-1)

    /**
     * Returns 0 for a missing or empty download time.
     */
    fun getDownloadTimeAsDate(): Long {
        val downloadTime = this.downloadTime
        return if (downloadTime.isNullOrEmpty()) 0 else TimeUtils.parseGmt(downloadTime)
    }

    fun getNextDownloadIntervalSec(): Long = findNextDownloadIntervalSec(outdatedAgeSec)

    /**
     * Example: a current record whose last successful download was 61 minutes ago is expired,
     * since 3660000 ms exceeds CURRENT_WEATHER_AGE_EXPIRED_MS of 3600000; a forecast record lasts
     * 28800000 ms. A record with no successful download is always expired, and any other requestId
     * throws.
     */
    fun isExpired(): Boolean {
        val time = TimeUtils.now()
        val successfulDownloadTime = getSuccessfulDownloadTimeAsDate()
        if (successfulDownloadTime == 0L) return true
        val expiredTime: Long
        // A "nowcasting" record comes with the current weather's download, so it ages as that
        // does.
        when (requestId) {
            "current", "nowcasting" -> expiredTime = CURRENT_WEATHER_AGE_EXPIRED_MS
            "forecast" -> expiredTime = FORECAST_WEATHER_AGE_EXPIRED_MS
            else -> throw IllegalStateException("Unexpected requestId=" + this.requestId)
        }
        return time - successfulDownloadTime > expiredTime
    }

    @JvmOverloads
    fun isUpdated(expireAgeSec: Long = -1): Boolean {
        var gmt = findNextDownloadGmt(expireAgeSec)
        if (TimeUtils.isUnset(gmt)) return true
        return TimeUtils.now() <= gmt
    }

    /**
     * Missing keys fall back to defaults: empty ids, outdatedAgeSec 0, and null times and station.
     * An unknown requestId is reported, and the method returns after setting only the two ids,
     * leaving every other field as it was.
     */
    fun readJson(json: JsonObject?) {
        locationId = JsonUtils.getStringOrDefault(json, "locationId", DEFAULT_LOCATION_ID)
        requestId = JsonUtils.getStringOrDefault(json, "requestId", DEFAULT_REQUEST_ID)
        if (requestId != "current" && requestId != "forecast" && requestId != "nowcasting") {
            val reporter = CrashReporting
            reporter.setStringKey("requestId", requestId)
            reporter.recordException(IllegalStateException("unexpected requestId"))
            return
        }
        doReadJson(json)
        // Weather is read under "weather", the key toJson writes, and falls back to
        // "weatherModel"; doReadWeatherJson runs only when one of them holds an object.
        val weatherObject = json?.get(KEY_WEATHER)?.let { JsonCasts.toJsonObject(it) }
            ?: json?.get("weatherModel")?.let { JsonCasts.toJsonObject(it) }
        this.isWeatherLoaded = (weatherObject != null)
        weatherObject?.let { doReadWeatherJson(it) }
        // Both times pass through correctDownloadTime here, so a stored time that lies in the
        // future is replaced by now.
        updateSuccessfulDownloadTime(JsonUtils.getString(json, "successfulDownloadTime"))
        updateDownloadTime(JsonUtils.getString(json, KEY_DOWNLOAD_TIME))
        val expireAgeSec = JsonUtils.getIntOrDefault(json, KEY_EXPIRE_AGE_SEC, 0)
        outdatedAgeSec = expireAgeSec.toLong()
        val errorObject = JsonUtils.getObject(json, KEY_ERROR)
        if (errorObject != null) {
            this.error = StreetLife.readError(errorObject)
        }
        stationId = JsonUtils.getString(json, KEY_STATION_ID)
    }

    fun readWeatherJson(json: JsonObject) {
        doReadWeatherJson(json)
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonObject(map)
    }

    /**
     * -1 selects outdatedAgeSec. Example: a successful download at T with outdatedAgeSec 600 gives
     * T + (600 + 65) * 1000 ms. With no successful download the result is 0.
     */
    private fun findNextDownloadGmt(expireAgeSec: Long): Long {
        var expireAgeSec = expireAgeSec
        if (expireAgeSec == -1L) {
            expireAgeSec = this.outdatedAgeSec
        }
        val successfulDownloadTime = this.successfulDownloadTime ?: return 0
        return TimeUtils.parseGmt(successfulDownloadTime) + findNextDownloadIntervalSec(expireAgeSec) * 1000
    }

    /**
     * Example: 600 gives 665 seconds, 0 gives 65, and -1 gives the default of 1800.
     */
    private fun findNextDownloadIntervalSec(expireAgeSec: Long): Long {
        if (expireAgeSec == -1L) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()

        return if (expireAgeSec == -1L)
            DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
        else
            expireAgeSec + HTTP_CACHE_CAP_SEC
    }

    protected abstract fun doReadWeatherJson(json: JsonObject?)

    abstract fun doWriteWeatherJson(map: MutableMap<String, JsonElement>)

    open fun doWriteJson(map: MutableMap<String, JsonElement>) {}

    open fun doReadJson(json: JsonObject?) {}

    fun setDownloadTime(time: Long) {
        updateDownloadTime(downloadTimeToString(time))
    }

    fun setSuccessfulDownloadTime(time: Long) {
        updateSuccessfulDownloadTime(downloadTimeToString(time))
    }

    /**
     * Times more than a second in the future are replaced by the current time.
     */
    private fun correctDownloadTime(value: String?): String? {
        val now = TimeUtils.now()
        // Example: a value 2 seconds ahead of now is replaced by now's GMT string, while one 0.5
        // seconds ahead, or a null or empty value, passes through unchanged.
        val t: Long = if (!value.isNullOrEmpty()) TimeUtils.parseGmt(value) else 0L
        return if (t != 0L && t > now + 1000L) {
            TimeUtils.formatGmt(now)
        } else {
            value
        }
    }

    private fun getSuccessfulDownloadTimeAsDate(): Long {
        val successfulDownloadTime = this.successfulDownloadTime
        return if (successfulDownloadTime.isNullOrEmpty()) 0 else TimeUtils.parseGmt(successfulDownloadTime)
    }

    private fun updateDownloadTime(value: String?) {
        downloadTime = correctDownloadTime(value)
    }

    private fun updateSuccessfulDownloadTime(value: String?) {
        successfulDownloadTime = correctDownloadTime(value)
    }

    /**
     * Subclass fields and the weather block are written only when weather is loaded, so a record
     * without weather serialises just the metadata.
     */
    private fun writeJson(map: MutableMap<String, JsonElement>) {
        if (this.isWeatherLoaded) {
            doWriteJson(map)
            val map1 = LinkedHashMap<String, JsonElement>()
            doWriteWeatherJson(map1)
            map[KEY_WEATHER] = JsonObject(map1)
        }
        writeMeta(map)
    }

    /**
     * Keys match those readJson reads; the error is written as a nested object only when one is
     * set.
     */
    private fun writeMeta(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "locationId", locationId)
        JsonUtils.putString(map, "requestId", requestId)
        JsonUtils.putString(map, "successfulDownloadTime", successfulDownloadTime)
        JsonUtils.putString(map, KEY_DOWNLOAD_TIME, downloadTime)
        JsonUtils.putLong(map, KEY_EXPIRE_AGE_SEC, outdatedAgeSec)
        val errorValue = this.error
        if (errorValue != null) {
            val m = LinkedHashMap<String, JsonElement>()
            StreetLife.writeError(errorValue, m)
            map[KEY_ERROR] = JsonObject(m)
        }
        JsonUtils.putString(map, KEY_STATION_ID, stationId)
    }

    companion object {
        protected const val KEY_WEATHER: String = "weather"
        private const val KEY_ERROR = "error"
        private const val KEY_DOWNLOAD_TIME = "downloadTime"
        private const val KEY_EXPIRE_AGE_SEC = "expireAgeSec"
        private const val KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime"
        private const val KEY_LOCATION_ID = "locationId"
        private const val KEY_REQUEST_ID = "requestId"
        private const val KEY_STATION_ID = "stationId"
        private const val FORECAST_WEATHER_AGE_EXPIRED_MS = 28800000L
        private const val CURRENT_WEATHER_AGE_EXPIRED_MS = 3600000L
        private const val DEFAULT_LOCATION_ID = ""
        private const val DEFAULT_REQUEST_ID = ""
        private const val DEFAULT_DOWNLOAD_INTERVAL_SEC = 30 * 60

        /**
         * Added to the expire age when computing the next download interval.
         */
        private const val HTTP_CACHE_CAP_SEC = 65

        /**
         * Cloning a null object produces null
         */
        fun clone(record: WeatherCacheRecord?): WeatherCacheRecord? = record?.clone() as WeatherCacheRecord?

        @JvmStatic
        fun downloadTimeToString(time: Long): String = TimeUtils.formatGmt(time)
    }


    interface Callback {
        fun run(record: WeatherCacheRecord?)
    }
}
