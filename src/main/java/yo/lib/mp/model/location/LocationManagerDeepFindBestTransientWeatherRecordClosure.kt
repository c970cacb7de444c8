/*
 * Selects a cached weather record to pass to a callback when searching for transient weather near
 * the manager's current geo-location. It measures the distance from an old location to the current
 * one and rejects the old location if it lies outside the radius. A loaded and updated record is
 * accepted at once. Otherwise the manager searches again at visitedGeoLocationIndex - 1, and a
 * fixed fallback order picks between this record and the deeper result. The wrapped callback
 * receives the chosen record or null.
 */
package yo.lib.mp.model.location

import app.core.Log2
import geo.AppInitializer
import app.telemetry.CrashReporting
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerDeepFindBestTransientWeatherRecordClosure internal constructor(
    private val oldInfo: LocationInfo,
    private val locationManager: LocationManager,
    private val callback: WeatherCacheRecord.Callback,
    private val requestId: String,
    private val visitedGeoLocationIndex: Int
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        val oldPosition = oldInfo.earthPosition
        // checkNotNull throws IllegalStateException when the manager has no current geo-location
        // id, so the manager must have one set before this runs.
        val newId = checkNotNull(locationManager.geoLocationInfo.locationId)
        val newInfo = LocationInfoCollection.get(newId)
        val newPosition = newInfo.earthPosition
        val distance = AppInitializer.computeDistance(
            oldPosition.latitude.toDouble(),
            oldPosition.longitude.toDouble(),
            newPosition.latitude.toDouble(),
            newPosition.longitude.toDouble()
        )
        val radius = locationManager.transientWeatherRadiusMeters
        // The distance is compared directly with the radius, so both must share a unit; the trace
        // log divides it by 1000 to show kilometres. For example, a distance of 30000 with a
        // radius of 20000 gives samePlace false, and the callback gets null.
        val samePlace = distance < radius
        val isUpdated = record?.isUpdated() ?: false
        val isWeatherLoaded = record?.isWeatherLoaded ?: false
        val traceRecentWeatherSearch = LocationManager.TRACE_RECENT_WEATHER_SEARCH
        // n is 0 only when tracing is on, which enables the log block below.
        var n = 1
        if (traceRecentWeatherSearch) {
            n = 0
        }
        if (n == 0) {
            val name = oldInfo.name
            val id = oldInfo.id
            val distanceKm = distance / 1000.0
            val isExpired = record?.isExpired() ?: false
            val isUpdated = record?.isUpdated() ?: "null"
            val isWeatherLoaded = record?.isWeatherLoaded ?: "null"
            Log2.info(
                "old geo-location, name=" + name + ", id=" + id + ", distance=" + distanceKm + ", insideRadius=" + samePlace + ", " +
                    "isExpired=" + isExpired + ", isUpdated=" + isUpdated + ", isWeatherLoaded=" + isWeatherLoaded +
                    ", home name=" + newInfo.name
            )
        }
        if (!samePlace) {
            callback.run(null); return
        }
        // A record counts as ready only when it is both loaded and updated; a null record fails
        // both checks.
        if (isWeatherLoaded && isUpdated) {
            callback.run(record); return
        }
        // Otherwise the manager searches again with the index lowered by one, and the inner
        // callback weighs that result against this record.
        locationManager.deepFindBestTransientWeatherRecord(
            requestId,
            visitedGeoLocationIndex - 1,
            object : WeatherCacheRecord.Callback {
                // The order of preference is as follows. The deeper result comes first if it is
                // updated, then this record if it has not expired, then the deeper result if it
                // has not expired. Next comes this record if it has a download time, even when
                // expired, and otherwise null. A record that has not expired but lacks a download
                // time is reported to crash reporting and skipped.
                public override fun run(weatherCacheRecord: WeatherCacheRecord?) {
                    val isUpdated1 = weatherCacheRecord?.isUpdated() ?: false
                    if (isUpdated1) {
                        callback.run(weatherCacheRecord); return
                    }
                    if (record != null && !record.isExpired()) {
                        if (record.downloadTime != null) {
                            callback.run(record); return
                        }
                        val crashReporting = CrashReporting
                        var t = IllegalStateException("record.getDownloadTime() is null")
                        crashReporting.recordException(t)
                    }
                    if (weatherCacheRecord != null && !weatherCacheRecord.isExpired()) {
                        if (weatherCacheRecord.downloadTime != null) {
                            callback.run(weatherCacheRecord); return
                        }
                        val crashReporting = CrashReporting
                        var t = IllegalStateException("record.getDownloadTime() is null")
                        crashReporting.recordException(t)
                    }
                    val downloadTime = record?.downloadTime ?: null
                    if (downloadTime != null) {
                        callback.run(record); return
                    }
                    callback.run(null)
                }
            }
        )
    }
}
