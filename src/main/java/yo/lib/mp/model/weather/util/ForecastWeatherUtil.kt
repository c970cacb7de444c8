/*
 * Picks the weather intervals that overlap the range from..to, keeping their input order.
 */
package yo.lib.mp.model.weather.util

import yo.lib.mp.model.weather.WeatherInterval

fun findForecastIntervalsFor(intervals: List<WeatherInterval>, from: Long, to: Long): List<WeatherInterval> {
    val result = ArrayList<WeatherInterval>()
    for (interval in intervals) {
        // Comparisons are strict, so an interval that ends exactly at from or starts exactly at to
        // is left out.
        if (interval.end > from && interval.start < to) {
            result.add(interval)
        }
    }
    return result
}
