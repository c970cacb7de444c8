package app.seasonal

import app.time.TimeUtils

/**
 * The yearly dates of the winter decorations: the snowman stands from the start of winter to its
 * end, the garlands from the start of winter until after the New Year holidays (later where the
 * New Year is also kept by the old calendar, on January 14).
 *
 * Each is a GMT time in a fixed year; readers compare it without the year
 * (`TimeUtils.compare(time, date, false)`), so it recurs every year. A start is the first moment
 * of its day, an end the last one, so both days count.
 */
object SeasonDates {
    private const val YEAR = 2000

    /** December 1. */
    @JvmStatic
    fun winterStart(): Long = TimeUtils.makeTime(YEAR, 12, 1, 0, 0, 0)

    /** The end of February. */
    @JvmStatic
    fun winterEnd(): Long = TimeUtils.makeTime(YEAR, 2, 28, 23, 59, 59)

    /** January 10: the garlands come down after the New Year and Christmas holidays. */
    @JvmStatic
    fun garlandsEnd(): Long = TimeUtils.makeTime(YEAR, 1, 10, 23, 59, 59)

    /** January 20: in the CIS the garlands stay past the Old New Year of January 14. */
    @JvmStatic
    fun cisGarlandsEnd(): Long = TimeUtils.makeTime(YEAR, 1, 20, 23, 59, 59)
}
