package yo.lib.mp.model.location.weather

import app.core.Clock
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Receives the best transient (recently visited geo-location) current weather record for a
 * geo-location's cache task: a record found is handed to the task as is; with none, the task's own
 * request is looked up in the cache. A task cancelled meanwhile gets nothing.
 */
internal class TransientRecordCallback(
    private val cache: WeatherCache,
    private val task: CurrentWeather.CacheRecordTask
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        Clock.getMainThreadInstance().checkThread()
        if (task.isCancelled) return
        if (record != null) {
            task.mainRecordReady(record)
            return
        }
        cache.asyncRequestRecord(task.request, object : WeatherCacheRecord.Callback {
            override fun run(item: WeatherCacheRecord?) {
                task.mainRecordReady(item)
            }
        })
    }
}
