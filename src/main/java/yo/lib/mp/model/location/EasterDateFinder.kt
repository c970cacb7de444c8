/*
 * Returns a timestamp for Easter in a given year from a fixed table of month/day pairs, one row
 * per year from 2018, with a western and an eastern date per row. Only the month and day are set
 * on the calendar, so every other field keeps the value currentCalendar gave.
 */
package yo.lib.mp.model.location

import app.time.IsoDateUtils
import app.time.TimeUtils

object EasterDateFinder {
    /**
     * Row i is year 2018 + i, so the 21 rows cover 2018 through 2038; months are stored 1-based.
     */
    private val dates: Array<Year> = arrayOf(
        Year(EasterDate(4, 1), EasterDate(4, 8)),
        Year(EasterDate(4, 21), EasterDate(4, 28)),
        Year(EasterDate(4, 12), EasterDate(4, 19)),
        Year(EasterDate(4, 4), EasterDate(5, 2)),
        Year(EasterDate(4, 17), EasterDate(4, 24)),
        Year(EasterDate(4, 9), EasterDate(4, 16)),
        Year(EasterDate(3, 31), EasterDate(5, 5)),
        Year(EasterDate(4, 20), EasterDate(4, 20)),
        Year(EasterDate(4, 5), EasterDate(4, 12)),
        Year(EasterDate(3, 28), EasterDate(5, 2)),
        Year(EasterDate(4, 16), EasterDate(4, 16)),
        Year(EasterDate(4, 1), EasterDate(4, 8)),
        Year(EasterDate(4, 21), EasterDate(4, 28)),
        Year(EasterDate(4, 13), EasterDate(4, 13)),
        Year(EasterDate(3, 28), EasterDate(5, 2)),
        Year(EasterDate(4, 17), EasterDate(4, 24)),
        Year(EasterDate(4, 9), EasterDate(4, 9)),
        Year(EasterDate(3, 25), EasterDate(4, 29)),
        Year(EasterDate(4, 13), EasterDate(4, 20)),
        Year(EasterDate(4, 5), EasterDate(4, 5)),
        Year(EasterDate(4, 25), EasterDate(4, 25)),
    )

    fun find(year: Int, isWestern: Boolean): Long {
        val calendar = IsoDateUtils.currentCalendar()
        val nowCalendar = IsoDateUtils.currentCalendar()
        nowCalendar.clear()
        nowCalendar.timeInMillis = TimeUtils.currentTimeMillis()
        // Example: year 2021 gives index 3, so the western date is 4/4 and the eastern 5/2; years
        // before 2018 give a negative index and take the else branch.
        return when (year - 2018) {
            in 0..(dates.size - 1) -> {
                val eaterDate = if (isWestern) dates[year - 2018].west else dates[year - 2018].east
                // Subtracts 1 from the stored month before setting it, so 4/4 sets the month field
                // to 3.
                calendar.set(2, eaterDate.month - 1)
                calendar.set(5, eaterDate.date)
                calendar.timeInMillis
            }

            else -> {
                // Years outside the table get this fixed month and day.
                calendar.set(2, 3)
                calendar.set(5, 16)
                calendar.timeInMillis
            }
        }
    }

    private class Year(val west: EasterDate, val east: EasterDate)

    private class EasterDate(val month: Int, val date: Int)
}
