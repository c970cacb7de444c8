/*
 * Finish callback for a nowcasting cache-record load: it stores a clone of the loaded record on
 * the CacheRecordsTask when there is one, then calls mainRecordsReady.
 */
package yo.lib.mp.model.location.weather

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

private class NowcastingRecordLoadFinish(
    private val cacheLoadTask: WeatherCacheRecordLoadTask,
    private val cacheRecordsTask: ForecastWeather.CacheRecordsTask,
) : Task2.OnFinishCallback {
    override fun onFinish(e: TaskEvent) {
        val record = cacheLoadTask.record
        if (record != null) {
            cacheRecordsTask.nowcastingRecord = WeatherCacheRecord.clone(record)
        }
        // Runs even when the load gave no record, leaving nowcastingRecord as it was.
        cacheRecordsTask.mainRecordsReady()
    }
}
