/*
 * Hands a finished CacheRecordsTask to its ForecastWeather through cacheRecordsReady, and does
 * nothing once that ForecastWeather is disposed.
 */
package yo.lib.mp.model.location.weather

private class CacheRecordsReadyAction(private val forecastWeather: ForecastWeather, private val task: ForecastWeather.CacheRecordsTask) :
    () -> Unit {
    override fun invoke() {
        if (forecastWeather.isDisposed) {
            return
        }
        forecastWeather.cacheRecordsReady(task)
    }
}
