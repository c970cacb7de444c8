/*
 * Picks how many forecast timeline cells to show, the hour spacing between them and the hour they
 * start at, and returns these in a BitmapTextureTasks. Callers set nowHour, today, maxCellCount
 * and defaultCellCount, then call configure. For a day other than today it spreads the cells
 * evenly over 24 hours. For today it fits them between hour 24 and a cell offset that MathUtils
 * derives from nowHour and defaultCellCount.
 */
package forecast

import app.core.DebugFlags
import v4.Logger
import math.MathUtils

class ForecastTimeLineConfigurator {
    var nowHour: Int = 0
    var today: Boolean = false
    var maxCellCount = 2
    @JvmField
    var defaultCellCount = 12

    fun configure(): BitmapTextureTasks {
        if (DEBUG) Logger.log("ForecastTimeLineConfigurator", "configure: today=$today, maxCellCount=$maxCellCount, nowHour=$nowHour")

        // nowHour must be in 0..23.
        check(
            nowHour in 0..<24
        )
        // A maxCellCount below 2 falls back to one span from nowHour to 24; for example, nowHour
        // 18 gives cellCount 2, startHour 24 and interval 6.
        if (maxCellCount < 2) {
            check(!DebugFlags.enabled) // this should not happen
            return configureSingleCell(nowHour)
        }


        if (!today) {
            var cellCount = maxCellCount
            // Shrinks the count until cellCount - 1 divides 24. For example, with maxCellCount 6,
            // 24 % 5 is 4, so 5 cells are used with interval 6 from hour 0. The loop ends at 2 at
            // the latest, since 24 % 1 is 0.
            while (24 % (cellCount - 1) != 0) {
                cellCount -= 1
            }
            val result = BitmapTextureTasks();
            result.setCellCount(cellCount)
            result.setInterval(24 / (result.getCellCount() - 1))
            result.setStartHour(0)
            return result
        }

        val cellOffset = MathUtils.getCellOffset(nowHour, defaultCellCount)
        var difference = 24 - cellOffset
        check(difference > 0)

        var cellCount = maxCellCount

        var trialCellCount = cellCount - 1

        var forecastCellInterval = (difference.toFloat() / trialCellCount).toInt()
        // Drops cells until each interval is at least one hour. For example, a difference of 4
        // with maxCellCount 8 goes down to 5 cells with interval 1.
        while (forecastCellInterval < 1) {
            cellCount--
            trialCellCount = cellCount - 1
            check(trialCellCount > 0)
            difference = 24f.toInt() - cellOffset
            forecastCellInterval = (difference.toFloat() / trialCellCount).toInt()
        }

        var found = false

        var startHour = 24
        var offset = difference
        val trialCellCount2 = cellCount - 2
        trialCellCount = cellCount
        // Steps back from hour 24 by the interval, at most cellCount - 2 times, while still above
        // cellOffset. If the gap left above cellOffset is wider than the interval, the interval
        // grows by one and the walk repeats. For example, cellOffset 20 with 5 cells and interval
        // 1 walks 24, 23, 22, 21 and gives startHour 21 and 5 cells. With 2 cells the loop is
        // skipped, so the interval is the whole difference and startHour is 24.
        while (!found && cellCount > 2) {
            check(trialCellCount2 > 0)
            var offset1 = 24
            var i = 0
            while (offset1 > cellOffset && i < trialCellCount2) {
                offset1 -= forecastCellInterval
                i++
            }
            if (offset1 <= cellOffset) {
                offset1 += forecastCellInterval
                i--
            }
            if (offset1 - cellOffset > forecastCellInterval) {
                forecastCellInterval++
                continue
            }
            trialCellCount = i + 2
            offset = forecastCellInterval
            startHour = offset1
            found = true;
        }

        if (DEBUG) Logger.log(
            "ForecastTimeLineConfigurator",
            "configure: cellCount=$trialCellCount, forecastCellInterval=$offset"
        )

        val result2 = BitmapTextureTasks();
        result2.setCellCount(trialCellCount)
        result2.setInterval(offset)
        result2.setStartHour(startHour)
        return result2
    }

    private fun configureSingleCell(nowHour: Int): BitmapTextureTasks {
        val result2 = BitmapTextureTasks();
        result2.setCellCount(2)
        result2.setStartHour(24)
        result2.setInterval(24 - nowHour)
        return result2
    }


    companion object {
        private var DEBUG: Boolean = false
    }

}
