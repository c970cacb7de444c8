/*
 * Reacts to finished weather loads by keeping the app's clock correction, location metadata and
 * first-home weather provider choice in line with what the server sent. After start() registers
 * the listener, each successful, uncancelled load with a download task is routed by request id:
 * "current" responses update the GMT correction, check location digests and may set the provider,
 * while "forecast" responses only may set the provider. Digest mismatches or missing location info
 * start an info download. The GMT correction is written both to TimeUtils and to GeneralOptions,
 * and the provider choice goes into the WeatherManager's first-home provider record.
 */
package yo.lib.mp.model

import app.flags.AppBuildInfo
import app.core.Clock
import app.core.Log2
import json.JsonCasts
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting
import app.time.TimeUtils
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

class WeatherResponseMonitor {
    /**
     * Runs for every weather task WeatherManager reports as finished; the casts assume each event
     * is a TaskEvent carrying a WeatherLoadTask and throw otherwise.
     */
    private val onWeatherTaskFinish: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val task = (value as TaskEvent).task as WeatherLoadTask
            val request = task.request
            // Failed or cancelled loads, and loads with no download task, carry no fresh server
            // JSON, so there is nothing to check against.
            if (task.getError() != null) return
            if (task.isCancelled) return
            val downloadTask = task.downloadTask ?: return

            // The two request ids are checked separately; any other id is ignored.
            if ("current" == request.requestId) {
                handleCurrentWeatherLoaded(downloadTask)
            }

            if ("forecast" == request.requestId) {
                handleForecastLoaded(downloadTask)
            }
        }
    }

    /**
     * Nothing is handled until this runs, because the listener only receives events once it is
     * added here.
     */
    fun start() {
        WeatherManager.onWeatherTaskFinish.add(onWeatherTaskFinish)
    }

    /**
     * Requires the download task to hold a JSON object and throws IllegalStateException if it does
     * not. Unknown locations are reported and have their info downloaded instead of being
     * compared.
     */
    private fun checkDigestChange(task: WeatherDownloadTask) {
        val json = task.json?.let { JsonCasts.asJsonObject(it) }
        checkNotNull(json)
        val request = task.request
        val resolvedLocationId = request.locationId
        val info = LocationInfoCollection.getOrNull(resolvedLocationId)
        if (info == null) {
            CrashReporting.setStringKey("id", request.locationId)
            CrashReporting.setStringKey("resolvedId", resolvedLocationId)
            CrashReporting.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            YoModel.locationManager.infoDownloader.download(resolvedLocationId, "checkDigestChange")
            return
        }
        val serverInfo = info.serverInfo
        // The digest is read from "location/digest"/"value"; a null or empty value is skipped by
        // the two-argument overload.
        checkDigestChange(resolvedLocationId, JsonUtils.getString(JsonUtils.getObject(json, "location/digest"), "value"))
        // For a district the parent city's info can also be stale, so its digest from
        // "location/cityDigest" is checked too; a district without a cityId fails the check() and
        // throws.
        if (serverInfo.isDistrict) {
            val cityId = serverInfo.cityId
            check(cityId != null) { "cityId missing" }
            val cityDigest = JsonUtils.getString(JsonUtils.getObject(json, "location/cityDigest"), "value")
            if (cityDigest != null) {
                checkDigestChange(cityId, cityDigest)
            } else {
                CrashReporting.setStringKey("cityId", cityId)
                CrashReporting.setStringKey("resolvedId", resolvedLocationId)
                CrashReporting.setStringKey("version", AppBuildInfo.versionName)
                CrashReporting.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                YoModel.locationManager.infoDownloader.download(cityId, "checkDigestChange")
            }
        }
    }

    /**
     * The GMT correction is updated before the digest and provider checks; the GMT step returns
     * early for unsuccessful tasks, but checkDigestChange still expects JSON to be present.
     */
    private fun handleCurrentWeatherLoaded(task: WeatherDownloadTask) {
        updateLocalGmtCorrection(task)
        checkDigestChange(task)
        selectGlobalProviderFromFirstHomeLocation("current", task)
    }

    private fun handleForecastLoaded(task: WeatherDownloadTask) {
        selectGlobalProviderFromFirstHomeLocation("forecast", task)
    }

    /**
     * Copies the server's provider choice for the given request type into the first-home provider
     * record, but only when a fixed home is set, this response is for the resolved home, and that
     * home is the recorded first home.
     */
    private fun selectGlobalProviderFromFirstHomeLocation(requestId: String, task: WeatherDownloadTask) {
        val locationManager = YoModel.locationManager
        if (locationManager.getFixedHomeId() == null) return
        val homeId = locationManager.resolveHomeId()
        // This one hard-coded home id is reported to crash reporting and never gets a provider
        // assigned.
        if ("2640729" == homeId) {
            CrashReporting.recordException(IllegalStateException("Oxford unexpected"))
            return
        }
        if (task.request.locationId != homeId) return
        val manager = WeatherManager
        // Uses the existing first-home record or tries to create one for this home; if neither
        // gives a record, nothing is changed.
        val homeInfo = manager.firstHomeWeatherProviders ?: manager.createFirstHomeWeatherProviders(homeId)
                ?: return
        val firstHomeId = homeInfo.firstHomeId
        if (homeId != firstHomeId) {
            Log2.info("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId)
            return
        }
        var serverProviderId: String? = LocationInfoCollection.get(homeId).serverInfo.getProviderId(requestId)
        // A provider equal to the default is stored as null, e.g. forecast provider "X" when the
        // default forecast provider is also "X" leads to setProvider("forecast", null).
        if (manager.getDefaultProviderId(requestId) == serverProviderId) {
            Log2.info("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        homeInfo.setProvider(requestId, serverProviderId)
        manager.apply()
    }

    /**
     * Computes the server-minus-local clock difference in whole minutes, rounds it to a half hour,
     * and stores it only when it differs from the current correction.
     */
    private fun updateLocalGmtCorrection(task: WeatherDownloadTask) {
        Clock.getServerClock().sync()
        if (!task.isSuccess()) return
        val json = task.json?.let { JsonCasts.asJsonObject(it) }
        checkNotNull(json)
        Clock.getServerClock().sync()
        val localGmt = Clock.now()
        val serverGmt = TimeUtils.parseServerTime(JsonUtils.getString(json, "serverTime"))
        if (TimeUtils.isInvalid(serverGmt)) {
            CrashReporting.setStringKey("json", JsonUtils.toJsonString(json))
            CrashReporting.recordException(IllegalStateException("serverTime is NaN"))
            return
        }
        // Both times are floored to whole minutes before subtracting; e.g. a 47-minute lead gives
        // 47 / 30 = 1.57, rounded to 2, so 60, while a 14-minute lead gives 0.47, rounded to 0.
        val delta = floor(serverGmt.toDouble() / 60000.0).toLong() -
            floor(localGmt.toDouble() / 60000.0).toLong()
        // Round the difference to the nearest half hour
        var round = (delta.toInt() / 30.0f).roundToInt() * 30
        // Returning on an equal value avoids re-applying options for every response once the
        // correction has settled.
        if (TimeUtils.gmtCorrection == round) {
            return
        }

        Log2.warn("""
            |Significant GMT difference between this computer and Skylark server.
            |delta: $round min, gmt correction: $round min
            |serverGmt=$serverGmt
            |localGmt=$localGmt
        """.trimMargin())

        // The runtime value and the persisted option are set together, and options.apply() saves
        // the new value.
        TimeUtils.gmtCorrection = round
        GeneralOptions.gmtCorrectionMinutes = round
        YoModel.options.apply()
    }

    /**
     * A digest that differs from the stored server info means the cached location info is
     * outdated, so a fresh info download is requested, tagged with the reason string.
     */
    private fun checkDigestChange(locationId: String, digest: String?) {
        if (digest == null || "" == digest) return
        val serverInfo = LocationInfoCollection.get(locationId).serverInfo
        if (serverInfo.digest == digest) return

        Log2.info("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.digest)
        YoModel.locationManager.infoDownloader.download(locationId, "newDigestReceivedWithWeather")
    }
}
