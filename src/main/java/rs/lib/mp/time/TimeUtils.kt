package rs.lib.mp.time

import i18n.DateNames
import time.TimeFormatter

/**
 * The time helpers [Moment] calls. Its labels read as the user sees them ("Monday", "12:00" in the
 * user's 12 or 24 hour format, as the forecast's times); the rest is [app.time.TimeUtils]'s.
 */
object TimeUtils {
    fun deviceNow(): Long = app.time.TimeUtils.deviceNow()

    fun now(): Long = app.time.TimeUtils.now()

    fun getLocalNow(timeZone: Float): Long = app.time.TimeUtils.getLocalNow(timeZone)

    fun gmtToLocal(gmt: Long, timeZone: Float): Long = app.time.TimeUtils.gmtToLocal(gmt, timeZone)

    fun localToGmt(local: Long, timeZone: Float): Long = app.time.TimeUtils.localToGmt(local, timeZone)

    fun trimToDay(time: Long): Long = app.time.TimeUtils.trimToDay(time)

    fun getDayStart(time: Long): Long = app.time.TimeUtils.getDayStart(time)

    fun compareDays(a: Long, b: Long): Long = app.time.TimeUtils.compareDays(a, b)

    fun formatDateTime(time: Long): String = app.time.TimeUtils.formatDateTime(time)

    /** The local time's day name, "Monday". */
    fun formatDay(localTime: Long): String = DateNames.weekdayNames()[app.time.TimeUtils.getDayOfWeek(localTime) - 1]

    /** The local time's clock time, "12:00" or "12:00 am". */
    fun formatTime(localTime: Long): String = TimeFormatter().format(localTime, false, true)
}
