package time

import app.time.IsoDateUtils
import java.util.TimeZone

/**
 * The time zone that the current thread's calendar works in: the zone in which times built from
 * that calendar (such as rise and set times) are wall-clock times.
 */
object TimeZoneProvider {
    @JvmStatic
    fun getTimeZone(): TimeZone = IsoDateUtils.currentCalendar().getTimeZone()
}
