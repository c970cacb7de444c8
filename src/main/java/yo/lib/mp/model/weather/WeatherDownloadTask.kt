/*
 * Downloads weather JSON for one WeatherRequest, building the request URL once at construction
 * from the request and the server settings held by YoServer. The task reports its start to
 * WeatherManager before the base download begins, and its finish after the base class has handled
 * it. When the JSON arrives, doJsonComplete checks that it is an object with a parseable
 * weather/updateTime value and ends the task with an error otherwise.
 */
package yo.lib.mp.model.weather

import app.time.TimeUtils
import app.telemetry.CrashReporting
import app.core.DebugFlags
import json.JsonCasts
import i18n.Strings
import app.util2.AppInitializer
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.server.YoServer

class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(createUrl(request)) {
    private val logTag = "WeatherDownloadTask@${hashCode()}"
    init {
        // Carries the request's manual flag onto the task as well as into the URL.
        manual = request.manual
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish()")
        super.doFinish(e)
        WeatherManager.handleWeatherDownloadTaskFinish(this)
    }

    override fun doJsonComplete() {
        log("doJsonComplete()")
        val jsonElement = checkNotNull(json)
        if (jsonElement !is JsonObject) {
            CrashReporting.logException(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", Strings.localize("Error"), "Not a json object"))
            return
        }
        var json = JsonCasts.asJsonObject(jsonElement)
        val weatherUpdateTimeObject = JsonUtils.getObject(json, "weather/updateTime")
        val updateTimeString = JsonUtils.getString(weatherUpdateTimeObject, "value")
        val updateTime = TimeUtils.parseGmt(updateTimeString)
        // A missing or unparseable update time is reported together with the raw string and the
        // URL; debug builds throw instead, so the problem shows at once.
        if (TimeUtils.isNaN(updateTime)) {
            CrashReporting.logKey("updateTimeString", updateTimeString)
            CrashReporting.logKey("url", url)
            val e = IllegalStateException("updateTime missing")
            if (DebugFlags.isDebug) {
                throw e
            }
            CrashReporting.logException(e)
            errorFinish(RsError("error", Strings.localize("Update error")))
        }
    }

    override fun doStart() {
        log("doStart(), url=${url}")
        WeatherManager.handleWeatherDownloadTaskStart(this)
        super.doStart()
    }

    override fun log(message: String) {
    }

    companion object {
        private const val ARG_CITEM = "citem"
        private const val ARG_REQUEST = "request"

        private fun createUrl(request: WeatherRequest): String {
            // This location id is only reported, not rejected; the URL is still built with it.
            if (request.locationId == "gn:") {
                CrashReporting.logKey("locationId", request.locationId)
                CrashReporting.logException(IllegalArgumentException("unexpected locationId"))
            }

            var url = YoServer.serverScriptUrl + "?"

            // request
            url += "request=${request.requestId}"

            // location
            url += "&location=${request.locationId}"

            // provider
            request.providerId?.let {
                url += "&provider=${it}"
                // A forecast request must not name the nowcasting provider; throwing here happens
                // during construction, so no task is created for it.
                if (request.requestId == "forecast" && request.providerId == "foreca-nowcasting") {
                    throw IllegalStateException("nowcasting in forecast request")
                }
            }

            // station
            request.stationId?.let {
                url += "&station=${it}"
            }

            // request parameters
            val map = HashMap<String, String>()
            // Request params are copied into a new map so the cache flags below can add or replace
            // force_update and no_cache without changing the request; HashMap gives these
            // parameters no fixed order in the URL.
            map.putAll(request.params)

            if (request.ignoreServerCache) {
                map.put("force_update", "true")
            }

            if (request.ignoreHttpCache) {
                // A new unique value on each call makes every such URL different, so no HTTP cache
                // can answer it.
                map.put("no_cache", AppInitializer.createUniqueId())
            }
            for ((key, value) in map) {
                url += "&${key}=${value}"
            }

            val cacheParams = YoServer.params
            for (key in cacheParams.keys()) {
                val value = cacheParams.get(key)
                // A null value gives a bare flag, so key k with no value adds "&k" rather than
                // "&k=".
                url += if (value != null) "&$key=$value" else "&$key"
            }

            val version = YoServer.version
            // Version 0 adds no version parameter, yet because 0 is below 4 it still gets the
            // old-format output parameters further down.
            if (version != 0) {
                url += "&version=$version"
            }

            if (request.background) {
                url += "&background"
            }

            request.clientItem?.let {
                url += "&citem=$it"
            }

            // override JSON data format for old server version
            if (version < 4) {
                url += "&output=json&format=2"
            }

            if (request.manual) {
                url += "&manual"
            }

            // finally, add the client id postfix
            url += YoServer.formatClientIdPostfix()

            return url
        }
    }
}
