/*
 * Holds the weather settings and bookkeeping shared by the app: which provider serves "current"
 * and "forecast" requests, the weather cache, the running load tasks and a one-minute history of
 * successful download URLs. Settings changes (provider ids, user weather, alert infos, the USA
 * forecast provider) call invalidate() and then apply(), so onChange is dispatched once per batch
 * of changes. Download tasks report to handleWeatherDownloadTaskStart, which checks the history
 * for duplicates, and to handleWeatherDownloadTaskFinish, which validates the JSON, feeds the
 * cache and updates the history. Load tasks are registered by handleWeatherTaskLaunch and removed
 * by handleWeatherTaskFinish, which relay them through onNewTask and onWeatherTaskFinish. readJson
 * and writeJson persist the provider ids, the first home providers and the alerts.
 */
package yo.lib.mp.model.weather

import app.telemetry.CrashReporting

import app.time.TimeUtils

import text.CharClass
import net.UrlUtils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import kotlinx.serialization.json.jsonObject

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.NewTaskWrapper
import rs.lib.mp.task.TaskEvent

import yo.lib.mp.model.weather.cache.WeatherCache

object WeatherManager {
    const val CURRENT_PROVIDER_DEFAULT = "metar"
    const val FORECAST_PROVIDER_DEFAULT = "yrno"
    const val MAX_AGE = "maxAge"

    /**
     * One successful download, keyed by its URL with the citem parameter stripped. The timestamp
     * is in TimeUtils.now() units, which the 60_000 age limit in checkDuplicateAutoDownload is
     * measured against.
     */
    class ServerRequestHistoryItem {
        var timestamp: Long = 0
        var citem: String? = null
        var url: String? = null
    }

    var onNewTask: EventDispatcher = EventDispatcher()
    @JvmField
    var onChange = EventDispatcher()
    @JvmField
    var onWeatherTaskFinish = EventDispatcher()

    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set
    @JvmField
    var firstHomeProviderIsDefault = true
    /**
     * A null value means no explicit choice, so resolveProviderId falls back to
     * resolveDefaultProviderId. setProviderId stores "default" as null, and readJson stores "" as
     * null.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Set by invalidate() and cleared by apply(). onChange fires only when this flag is set.
     */
    private var isInvalid = false

    /**
     * Tasks between handleWeatherTaskLaunch and handleWeatherTaskFinish. findWeatherTask scans
     * this list in order and returns the first match.
     */
    private val taskPool = ArrayList<WeatherLoadTask>()
    val weatherCachePath: String = StoragePaths.instance.getCacheDirPath() + "/weather"
    @get:JvmName("cacheValue")
    val cache = WeatherCache(weatherCachePath)
    @JvmField
    val userWeather = UserWeather()

    /**
     * Entries older than 60_000 are pruned only while checkDuplicateAutoDownload iterates.
     * handleWeatherDownloadTaskFinish also drops every entry for a URL whose download failed with
     * an error.
     */
    private val successfulServerRequestHistory = ArrayList<ServerRequestHistoryItem>()

    /**
     * Marks the cache as waiting for user weather before invalidating, then dispatches onChange
     * right away.
     */
    private val onUserWeatherChange = ObjectEventListener<UserWeather> {
        getCache().userWeatherPending()
        invalidate()
        apply()
    }

    val alertInfoSet = WeatherAlertInfoSet()

    init {
        // Track user weather changes
        userWeather.onChange.add(onUserWeatherChange)
        alertInfoSet.onChange.listen { onAlertInfosChange() }
    }

    /**
     * Only reports duplicates and never adds to the history, because entries are added on
     * successful finish. Example: a download succeeds at t=0 and the same stripped URL starts at
     * t=30_000, so one exception is recorded. If it starts at t=61_000 instead, the old entry is
     * removed and nothing is reported. Every matching entry records its own exception.
     */
    private fun checkDuplicateAutoDownload(url: String) {
        val manualIndicator = "manual"
        val citem = UrlUtils.getParam(url, "citem")
        val strippedUrl = CharClass.removeParam(CharClass.stripQuery(url), "citem")
        val now = TimeUtils.now()
        val iterator = successfulServerRequestHistory.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (now - item.timestamp > 60_000) {
                iterator.remove()
                continue
            }
            // Comparison uses the URL without its fragment and its citem parameter, so two
            // requests differing only in citem still count as the same download.
            if (strippedUrl != item.url) continue
            // URLs containing "manual" are excluded, so repeated manual downloads are never
            // reported.
            if (strippedUrl.indexOf(manualIndicator) != -1) continue
            val cr = CrashReporting.Companion
            cr.setStringKey("prev.timestamp", TimeUtils.formatTime(item.timestamp))
            cr.setStringKey("prev.url", item.url)
            cr.setStringKey("prev.citem", item.citem)
            cr.setStringKey("url", strippedUrl)
            cr.setStringKey("citem", citem)
            cr.setStringKey("gmtNow", TimeUtils.formatTime(now))
            cr.recordException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
        }
    }

    @JvmStatic
    fun getCache(): WeatherCache {
        Clock.get().check()
        return cache
    }

    @JvmStatic
    fun getProviderId(requestId: String): String? {
        // "nowcasting" always maps to the fixed id, so its result is never null. For "current" and
        // "forecast" the result is null while no explicit provider is set. Any other requestId
        // throws.
        Clock.get().check()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
    }

    /**
     * Uses the name of the given provider if it is known, otherwise the name of the static
     * default. Example: ("forecast", "nws") gives "National Weather Service", and ("forecast",
     * "xyz") falls back to "yrno" and gives "met.no".
     */
    @JvmStatic
    fun getProviderName(requestId: String, weatherProviderId: String?): String? {
        if (weatherProviderId != null) {
            val providerName = getProviderName(weatherProviderId)
            if (providerName != null) return providerName
        }
        return getProviderName(getDefaultProviderId(requestId))
    }

    /**
     * Only "owm" and "nws" have short names. Other ids fall back to the full name, so "metar"
     * gives "METAR" and an unknown id gives null.
     */
    @JvmStatic
    fun getShortProviderName(id: String): String? {
        val map = ourProviderIdToShortName
        val result = map[id]
        return result ?: getProviderName(id)
    }

    @JvmStatic
    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean {
        Clock.get().check()
        return findWeatherTask(locationId, requestId, providerId) != null
    }

    private fun onAlertInfosChange() {
        invalidate()
        apply()
    }

    /**
     * Uses the first home providers only when firstHomeProviderIsDefault is set and they define a
     * provider for this requestId. Otherwise it uses the fixed default from getDefaultProviderId.
     */
    @JvmStatic
    fun resolveDefaultProviderId(requestId: String): String {
        if (firstHomeProviderIsDefault) {
            val firstHomeProviders = firstHomeWeatherProviders
            val providerId = firstHomeProviders?.getProvider(requestId)
            if (providerId != null) return providerId
        }
        return getDefaultProviderId(requestId)
    }

    @JvmStatic
    fun resolveProviderId(requestId: String): String {
        Clock.get().check()

        // An explicit provider wins, then the first home provider, then the static default.
        // Because getProviderId throws for unknown requestIds, this does too.
        return getProviderId(requestId) ?: resolveDefaultProviderId(requestId)
    }

    @JvmStatic
    fun setProviderId(requestId: String, inputId: String) {
        // The require rejects "" before the mapping below, so only "default" clears the explicit
        // choice.
        require(inputId != "") { "id cannot be an empty String" }
        val newId = if (inputId == "default" || inputId == "") null else inputId
        Clock.get().check()
        if (requestId == "current") {
            // Returning early when nothing changed keeps onChange from firing for a repeated
            // value.
            if (currentProviderId == newId) return
            currentProviderId = newId
        } else if (requestId == "forecast") {
            if (forecastProviderId == newId) return
            forecastProviderId = newId
        } else {
            throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
        invalidate()
        apply()
    }


    /**
     * Failed tasks pass (true) so the cache still sees them. A successful response without a
     * "weather" object throws in debug builds. In release builds it is reported with its JSON, raw
     * data and URL, and false is returned, so handleWeatherDownloadTaskFinish skips the cache.
     */
    private fun validateDownloadTaskInput(task: WeatherDownloadTask): Boolean {
        if (!task.isSuccess) return true
        val json = checkNotNull(task.json).jsonObject
        val weather = JsonUtils.getObject(json, "weather")
        if (weather == null) {
            val cr = CrashReporting.Companion
            cr.setStringKey("json", json.toString())
            cr.setStringKey("response.data", task.debugGetData())
            cr.setStringKey("url", task.url)
            val err = IllegalStateException("weather is null")
            if (DebugFlags.debug) throw err
            cr.recordException(err)
            return false
        }
        // Debug-only strictness: each forecast interval's cloud value and precipitation intensity
        // must be one of the listed words, otherwise a RuntimeException naming the value and URL
        // is thrown.
        if (DebugFlags.debug) {
            val url = task.url
            if ("forecast" == task.request.requestId) {
                val intervals =
                    JsonUtils.getObject(weather, "intervals")

                val intervalArray: JsonArray? = JsonUtils.getArray(intervals, "interval")
                if (intervalArray != null) {
                    for (element in intervalArray) {
                        val interval = element as JsonObject
                        val clouds = JsonUtils.getObject(interval, "sky/clouds")
                        val cloudValue = JsonUtils.getString(clouds, "value")
                        if (cloudValue != null) {
                            if (cloudValue != "clear"
                                && cloudValue != "fair"
                                && cloudValue != "partlyCloudy"
                                && cloudValue != "mostlyCloudy"
                                && cloudValue != "overcast"
                            ) {
                                throw RuntimeException("unexpected cloud value, value=\"$cloudValue\"\nurl=$url")
                            }
                        }
                        val precipitation =
                            JsonUtils.getObject(interval, "sky/precipitation")
                        if (precipitation != null) {
                            val intensity = JsonUtils.getString(precipitation, "intensity")
                            if (intensity != null) {
                                if (intensity != "unknown"
                                    && intensity != "heavy"
                                    && intensity != "regular"
                                    && intensity != "light"
                                ) {
                                    throw RuntimeException("unexpected intensity value, value=\"$intensity\"\nurl=$url")
                                }
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Forecast provider id for USA locations.
     */
    var usaForecastProviderId: String = "nws"
        get() {
            Clock.get().check()
            return field
        }
        set(value) {
            Clock.get().check()
            // Only a real change invalidates and dispatches onChange.
            if (field == value) return
            field = value
            invalidate()
            apply()
        }

    /**
     * Dispatches onChange if the state was invalidated.
     */
    fun apply() {
        if (!this.isInvalid) return
        // The flag is cleared before dispatching, so a listener that calls apply() without a new
        // invalidate() does not dispatch again.
        this.isInvalid = false
        this.onChange.dispatch(null)
    }

    fun createFirstHomeWeatherProviders(json: String?): FirstHomeWeatherProviders? {
        // Replaces any previous instance and only invalidates. The caller must call apply() for
        // onChange to fire.
        this.firstHomeWeatherProviders = FirstHomeWeatherProviders(this, json)
        invalidate()
        return this.firstHomeWeatherProviders
    }

    /**
     * Search weather task loaded or launched.
     */
    fun findWeatherTask(locationId: String, requestId: String, id: String?): WeatherLoadTask? {
        Clock.get().check()
        for (task in taskPool) {
            val request = task.request
            if (request.locationId != locationId) continue
            // The provider id is compared with ==, so a null id matches only tasks whose request
            // has a null providerId.
            if (request.requestId == requestId && id == request.providerId) return task
        }
        return null
    }

    fun getDefaultProviderId(requestId: String): String {
        // Every requestId other than "current" gets "yrno", including "nowcasting" and unknown
        // ids. Nothing here throws.
        return if ("current" == requestId) "metar" else "yrno"
    }

    /**
     * The maps are built lazily on first lookup. getProviderName(id) returns null for ids that are
     * not listed.
     */
    private val ourProviderIdToName: HashMap<String, String> by lazy {
        val map = hashMapOf<String, String>(
            "metar" to "METAR",
            "yrno" to "met.no",
            "owm" to "Open Weather Map",
            "nws" to "National Weather Service",
            "foreca" to "Foreca",
            "foreca-nowcasting" to "Nowcasting"
        )
        map
    }

    private val ourProviderIdToShortName: HashMap<String, String> by lazy {
        hashMapOf<String, String>(
            "owm" to "OWM",
            "nws" to "NWS"
        )
    }

    @JvmStatic
    fun getProviderName(id: String): String?  {
        return ourProviderIdToName[id]
    }

    @JvmField
    val CURRENT_PROVIDERS = arrayOf(
        "metar",
        "foreca-nowcasting",
        "foreca",
        "yrno",
        "owm"
    )

    @JvmField
    val DEBUG_FORECAST_PROVIDERS = arrayOf(
        "yrno",
        "foreca",
        "owm"
    )

    @JvmField
    val FORECAST_PROVIDERS = arrayOf(
        "yrno",
        "foreca",
        "owm"
    )

    /**
     * Returns whether current or forecast weather providers are client dictated.
     */
    fun isClientDictatesProvider(requestId: String): Boolean {
        // True when an explicit provider is set, or when firstHomeProviderIsDefault is set and the
        // first home providers define one. For "nowcasting" getProviderId is never null, so the
        // result is always true.
        var id = getProviderId(requestId)
        if (id == null && firstHomeProviderIsDefault) {
            id = firstHomeWeatherProviders?.getProvider(requestId)
        }
        return id != null
    }

    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        // Cancelled downloads are ignored completely: no cache update and no history change.
        if (task.isCancelled) return
        if (!validateDownloadTaskInput(task)) return
        this.getCache().afterWeatherDownload(task)
        val url = task.url
        val citem = UrlUtils.getParam(url, "citem")
        val strippedUrl = CharClass.removeParam(CharClass.stripQuery(url), "citem")
        // A success adds a history entry for the next duplicate check. A failure with an error
        // removes every entry for the same stripped URL, so a retry is not reported as a
        // duplicate. A failure without an error leaves the history unchanged.
        if (task.isSuccess) {
            val item = ServerRequestHistoryItem()
            item.timestamp = TimeUtils.now()
            item.url = strippedUrl
            item.citem = citem
            successfulServerRequestHistory.add(item)
        } else {
            if (task.error != null) {
                val it = successfulServerRequestHistory.iterator()
                while (it.hasNext()) {
                    val item = it.next()
                    if (strippedUrl == item.url) {
                        it.remove()
                    }
                }
            }
        }
    }

    /**
     * Handles start of the downloading task.
     */
    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        checkDuplicateAutoDownload(task.url)
    }


    /**
     * WeatherLoadTask finished successfully or with error.
     */
    fun handleWeatherTaskFinish(evt: TaskEvent) {
        Clock.get().check()
        val weatherTask = evt.task as WeatherLoadTask

        // The task is removed before the cancellation check, so cancelled tasks do not stay in the
        // pool and isLoading turns false for them too.
        val index = taskPool.indexOf(weatherTask)
        if (index != -1) {
            taskPool.removeAt(index)
        } else {
            Log2.warn("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        if (weatherTask.isCancelled) return
        if (weatherTask.error != null) {
            Log2.info("WeatherManager.onWeatherTaskFinish(), error...\n${weatherTask.error}")
        }

        // Only tasks that were not cancelled reach listeners, including tasks that finished with
        // an error.
        this.onWeatherTaskFinish.dispatch(evt)
    }

    /**
     * Call this when WeatherLoadTask created and ready to run.
     */
    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        Clock.get().check()
        // The task is added before dispatching, so listeners of onNewTask already see isLoading
        // return true.
        this.taskPool.add(task)
        val taskWrapper = NewTaskWrapper(task)
        this.onNewTask.dispatch(taskWrapper)
    }

    fun invalidate() {
        this.isInvalid = true
    }

    fun readJson(json: JsonObject?) {
        // 1. read overall wether manager setting
        currentProviderId = JsonUtils.getString(json, "currentProviderId")
        // An empty stored id is treated as no explicit choice. Reading neither invalidates nor
        // dispatches onChange.
        if (currentProviderId == "") currentProviderId = null
        forecastProviderId = JsonUtils.getString(json, "forecastProviderId")
        if (forecastProviderId == "") forecastProviderId = null

        // Always replaces the current first home providers with whatever is built from the
        // "firstHomeProviders" object.
        firstHomeWeatherProviders =
            FirstHomeWeatherProviders.buildFromJson(this, JsonUtils.getObject(json, "firstHomeProviders"))

        alertInfoSet.readAlertsJson(json)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        // 1. write overall wether manager setting
        JsonUtils.putString(parent, "currentProviderId", currentProviderId)
        JsonUtils.putString(parent, "forecastProviderId", forecastProviderId)

        val firstHomeProviders = this.firstHomeWeatherProviders
        // The "firstHomeProviders" key is written only when first home providers exist.
        if (firstHomeProviders != null) {
            val map = mutableMapOf<String, JsonElement>()
            JsonUtils.putObject(parent, "firstHomeProviders", JsonObject(map))
            firstHomeProviders.writeJson(map)
        }

        alertInfoSet.writeAlertsJson(parent)
    }
}
