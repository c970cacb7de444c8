/*
 * Finds the weather interval for one timeline cell. It asks weatherIntervalsProvider, which must
 * be set before use, for the intervals in a window around the cell's timestamp, then picks one by
 * priority and intensity.
 */
package forecast

import app.time.TimeUtils
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.WeatherInterval

class WeatherIntervalPicker {
    lateinit var weatherIntervalsProvider: (Long, Long) -> List<WeatherInterval>

    fun findIntervalForCell(
        cells: List<Timestamp>,
        cellIndex: Int,
    ): WeatherInterval? {
        val cell = cells[cellIndex]
        var time = cell.timestamp

        val second = TimeUtils.getSecond(time)
        // a time on second 59 is moved on by one second
        if (second == 59) {
            time += 1000
        }

        // The window runs from the midpoint with the previous cell to the midpoint with the next
        // one. The first cell starts at its own time and the last extends one hour. For example,
        // cells at 12:00, 15:00 and 18:00 with index 1 give 13:30 to 16:30.
        var startMillis = time
        if (cellIndex != 0) {
            startMillis -= (time - cells[cellIndex - 1].timestamp) / 2
        }
        var endMillis = time
        if (cellIndex == cells.size - 1) {
            // last cell
            // HOUR
            endMillis += (60 * 60 * 1000).toLong()
        } else {
            endMillis += (cells[cellIndex + 1].timestamp - time) / 2
        }

        val intervals = weatherIntervalsProvider.invoke(startMillis, endMillis)
        // An empty window yields null.
        if (intervals.isEmpty()) {
            return null
        }
        return Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals)
    }

}
