/*
 * Passes the record unchanged to the wrapped callback, first logging it when
 * LocationManager.TRACE_RECENT_WEATHER_SEARCH is on.
 */
package yo.lib.mp.model.location

import app.core.Log2
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerFindBestTransientWeatherRecordClosure internal constructor(
    private val callback: WeatherCacheRecord.Callback
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            Log2.info("resolved home, record...\n$record")
        }
        this.callback.run(record)
    }
}
