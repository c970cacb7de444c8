/*
 * Caches a forecast as an ordered chain of weather intervals, parsed from and written back to an
 * "intervals" JSON structure. Reading takes interval objects from a reusable pool and links each
 * one to the next. It sets each end from the following start and the last end from the last node's
 * finish, then records the overall time range and finish. Writing emits the provider, link, update
 * time, a format tag and the interval list, with the finish string on the last entry. Forecast and
 * nowcasting reads share one parser and differ only in where the intervals object comes from.
 */
package yo.lib.mp.model.weather.cache

import json.asJsonPrimitiveOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Log2
import rs.lib.mp.json.JsonUtils
import app.telemetry.CrashReporting
import app.time.TimeRange
import app.time.TimeUtils
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.part.Precipitation
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoValue

class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String): WeatherCacheRecord(locationId, requestId, providerId) {

    var url: String? = null
    /**
     * List of time slices, remembers the order
     */
    var intervals: List<WeatherInterval> = mutableListOf()

    private var _updateTime: YoDate? = null
    /**
     * Epoch time parsed from the intervals-level finish string; it stays 0 until a read gets past
     * the start and end checks.
     */
    var finish: Long = 0
    private var timeRange: TimeRange? = null

    /**
     * The raw finish text is kept so writing can reproduce it, both at the intervals level and on
     * the last interval entry.
     */
    private var finishDateString: String? = null

    var link: WeatherLink? = null

    // Pool of reusable intervals, the tail is the index of the next free one
    private var forecastPointCacheTail = 0
    private var forecastIntervalCache = arrayListOf<WeatherInterval>()

    override fun createCopy(): WeatherCacheRecord {
        val copy = ForecastWeatherRecord(this.locationId, this.requestId, this.providerId)
        // This is a new list over the same WeatherInterval objects, so the copy shares the
        // intervals and their next links; the pool below is copied the same way, together with its
        // tail.
        copy.intervals = this.intervals.toMutableList()
        copy.sourceProviderId = this.sourceProviderId
        copy.link = this.link
        copy._updateTime = this._updateTime
        copy.finish = this.finish
        val timeRange = this.timeRange
        if (timeRange != null) {
            copy.timeRange = TimeRange(timeRange.start, timeRange.end)
        }
        copy.forecastPointCacheTail = this.forecastPointCacheTail
        copy.forecastIntervalCache = ArrayList(this.forecastIntervalCache)
        copy.finishDateString = this.finishDateString
        copy.url = this.url
        return copy
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        readForecastJson(json)
    }

    override fun doWriteWeatherJson(map: MutableMap<String, JsonElement>) {
        // The provider id written out is this.providerId, not the sourceProviderId read from the
        // JSON.
        JsonUtils.putObject(map, "provider", YoValue(this.providerId, "id").toJsonObject())
        this.link?.let { JsonUtils.putObject(map, "link", it.toJsonObject()) }
        this._updateTime?.let { JsonUtils.putObject(map, "updateTime", it.toJsonObject()) }
        JsonUtils.putString(map, "format", "intervals")
        val intervalList = mutableListOf<JsonElement>()
        pointsToJsonList(intervalList)
        val intervalsJson = mutableMapOf<String, JsonElement>()
        JsonUtils.putArray(intervalsJson, "interval", JsonArray(intervalList))
        JsonUtils.putString(intervalsJson, "finish", this.finishDateString)
        JsonUtils.putObject(map, "intervals", JsonObject(intervalsJson))
        JsonUtils.putString(map, "url", this.url)
    }

    /**
     * Returns 0 when no update time has been read.
     */
    val updateTime: Long
        get() = this._updateTime?.value ?: 0L

    fun readForecastJson(json: JsonObject?)  {
        readWeatherJsonImpl(json, json)
    }

    fun readNowcastingJson(json: JsonObject?, intervalsJson: JsonObject?)  {
        // Nowcasting can take its intervals from a separate object and falls back to the main JSON
        // when none is given.
        readWeatherJsonImpl(json, intervalsJson ?: json)
    }

    // private

    private fun pointsToJsonList(intervalListJson: MutableList<JsonElement>) {
        for (i in 0 until this.intervals.size) {
            val interval = this.intervals[i]
            val intervalJson = mutableMapOf<String, JsonElement>()
            JsonUtils.putString(intervalJson, "start", TimeUtils.toIsoString(interval.start))
            interval.weather.writeJson(intervalJson)
            // Only the last entry gets a finish, and it is the intervals-level finishDateString;
            // the other ends are rebuilt from the next start when the JSON is read back.
            if (i == this.intervals.size - 1) {
                JsonUtils.putString(intervalJson, "finish", this.finishDateString)
            }
            intervalListJson.add(JsonObject(intervalJson))
        }
    }

    private fun readWeatherJsonImpl(json: JsonObject?, intervalsJson: JsonObject?)  {
        if (json == null) return

        // The url, provider, link and update time are replaced before any intervals are examined,
        // so they change even when the read stops early.
        this@ForecastWeatherRecord.url = json["url"]?.asJsonPrimitiveOrNull()?.content
        this@ForecastWeatherRecord.sourceProviderId = JsonUtils.str(JsonUtils.obj(json, "provider"), "id")

        this.link = WeatherLink().also {
            it.readJson(JsonUtils.obj(json, "link"))
        }

        this._updateTime = YoDate().also { it.reflectJson(JsonUtils.obj(json, "updateTime")) }

        val intervalsResultJson = JsonUtils.obj(intervalsJson, "intervals")

        // A missing intervals object or interval array ends the read here, leaving the previous
        // intervals, range and isWeatherLoaded unchanged.
        val weatherList = JsonUtils.arr(intervalsResultJson, "interval") ?: return

        var latestInterval: WeatherInterval? = null
        val intervals = mutableListOf<WeatherInterval>()
        var isFirstInterval = true
        var lastIntervalNode: JsonObject? = null
        for (i in 0 until weatherList.size) {
            // Every entry must be a JSON object, otherwise the cast throws and aborts the read.
            val intervalNode = weatherList[i] as JsonObject

            lastIntervalNode = intervalNode

            // Nodes carrying an "unknown" field are skipped, but they still become
            // lastIntervalNode.
            val unknownPart = JsonUtils.str(intervalNode, "unknown")
            if (unknownPart != null) continue

            val newInterval = this@ForecastWeatherRecord.requestForecastIntervalFromNode(intervalNode)
            newInterval.requestId = this.requestId
            newInterval.updateTime = this._updateTime?.value ?: 0L
            // An interval with an unset start is dropped after it was taken from the pool, so the
            // pool tail has still advanced.
            if (TimeUtils.isUnset(newInterval.start)) continue

            if (latestInterval != null) {

                // more than one day between interval starts
                if (newInterval.start - latestInterval.start > 86400000L) {
                    // Gaps longer than a day are reported for every provider id except "owm", and
                    // the interval is kept in both cases.
                    if (this.providerId != "owm") {
                        val error = IllegalStateException("unexpectedly long interval")

                        CrashReporting.setStringKey("url", this.url)
                        CrashReporting.setStringKey("interval.start", TimeUtils.toLogString(newInterval.start))
                        CrashReporting.setStringKey("prevInterval.start", TimeUtils.toLogString(latestInterval.start))
                        CrashReporting.setStringKey("location", this.locationId)
                        CrashReporting.setStringKey("provider", this.providerId)
                        CrashReporting.recordException(error)
                    }
                }

                // The previous interval ends where this one starts: starts of 00:00 and 03:00 give
                // the first interval an end of 03:00. An out-of-order start yields end < start,
                // which removes the previous interval from the list, although it is still linked
                // through next.
                latestInterval.setEnd(newInterval.start)
                if (latestInterval.end < latestInterval.start) {
                    intervals.remove(latestInterval)

                    val error = IllegalStateException("ForecastWeatherRecord interval, from > to")
                    CrashReporting.setStringKey("url", this.url)
                    CrashReporting.setStringKey("json", JsonUtils.toJsonString(json))
                    CrashReporting.setIntKey("index", i)
                    CrashReporting.setStringKey("provider", this.providerId)
                    CrashReporting.setStringKey("from", TimeUtils.toLogString(latestInterval.start))
                    CrashReporting.setStringKey("to", TimeUtils.toLogString(latestInterval.end))
                    CrashReporting.recordException(error)
                }

                latestInterval.next = newInterval
                if (isFirstInterval) isFirstInterval = false
            }

            intervals.add(newInterval)
            latestInterval = newInterval
        }

        // An empty interval array, or one where every entry was skipped, ends the read with nothing changed.
        if (lastIntervalNode == null || intervals.isEmpty()) return

        val first: WeatherInterval = intervals[0]
        val last: WeatherInterval = latestInterval ?: first
        // The last end comes from the finish of the last raw node, which may be a skipped node.
        // For example, starts of 00:00, 03:00 and 06:00 with a final finish of 09:00 give ends of
        // 03:00, 06:00 and 09:00 and a range of 00:00 to 09:00.
        last.setEnd(TimeUtils.parseTime(JsonUtils.str(lastIntervalNode, "finish")))

        // The intervals are replaced before the check below, so an unset start or end keeps the
        // new intervals but leaves timeRange, finish and isWeatherLoaded as before.
        this.intervals = intervals

        if (TimeUtils.isUnset(first.start) || TimeUtils.isUnset(last.end)) {
            Log2.warn("ForecastWeather.update(), start or end time is missing")
            return
        }

        this.timeRange = TimeRange(first.start, last.end)

        // The stored finish is the intervals-level value, which need not match the last node's
        // finish used for the last end.
        this.finishDateString = JsonUtils.str(intervalsResultJson, "finish")
        this.finish = TimeUtils.parseTime(this.finishDateString)
        this.isWeatherLoaded = true
    }

    private fun requestForecastInterval(): WeatherInterval {
        val pt: WeatherInterval
        // Reuses the pooled entry at the tail, clearing its stale next link, or appends a new one
        // once the pool is exhausted. For example, with a pool of 2 and a tail of 1 the call
        // returns pool[1] and sets the tail to 2; the next call creates an entry, giving a pool
        // size and tail of 3.
        if (this.forecastPointCacheTail < this.forecastIntervalCache.size) {
            pt = this.forecastIntervalCache[this.forecastPointCacheTail]
            pt.next = null
        }
        else {
            pt = WeatherInterval()
            this.forecastIntervalCache.add(pt)
        }
        this.forecastPointCacheTail++
        return pt
    }

    private fun requestForecastIntervalFromNode(intervalNode: JsonObject): WeatherInterval {
        val pt = requestForecastInterval()
        var isoDate = JsonUtils.str(intervalNode, "start")
        if (isoDate == null) {
            // A missing start throws out of the whole read, after url, provider, link and update
            // time have already been replaced.
            throw RuntimeException("start missing, n...\n" + JsonUtils.toJsonString(intervalNode))
        }
        pt.setStart(TimeUtils.parseTime(isoDate))
        pt.weather.readJson(intervalNode)

        // derive the intensity from the precipitation rate when it is not given
        val precipitationJson: JsonObject? = JsonUtils.obj(intervalNode, "sky/precipitation")
        if (precipitationJson != null) {
            val precipitation: Precipitation = pt.weather.sky.precipitation
            val amountJson = JsonUtils.obj(precipitationJson, "amount")
            // The rate is used only when amount.value is present and not NaN. The rate is always
            // overwritten, but an intensity already read from the JSON is kept.
            if (amountJson != null && JsonUtils.str(amountJson, "value") != null)
            {
                val rate = JsonUtils.getFloat(amountJson, "value")
                if (!rate.isNaN()) {
                    if (precipitation.intensity == null) precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rate)
                    precipitation.rate = rate
                }
            }
        }

        pt.weather.apply()
        return pt
    }
}
