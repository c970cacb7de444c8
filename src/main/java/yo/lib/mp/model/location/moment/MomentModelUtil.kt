/*
 * Builds localized day length, sunrise and sunset labels from a model's rise and set times. Each
 * function throws IllegalStateException through checkNotNull when sunRiseSetTime is null, and
 * appends the lowercase "Absent" string when a needed time is missing.
 */
package yo.lib.mp.model.location.moment

import i18n.Strings
import time.DurationFormatter
import time.TimeFormatter
import app.time.TimeUtils
import time.TimeZoneProvider

object MomentModelUtil {

    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        var s = Strings.get("Day Length")
        val rs = checkNotNull(momentModel.day.sunRiseSetTime)
        val sunRiseMs = rs.riseMillis
        val sunSetMs = rs.setMillis
        // Missing times are detected here with TimeUtils.isUndefined, not the zero check the two
        // functions below use.
        if (TimeUtils.isUndefined(sunRiseMs) || TimeUtils.isUndefined(sunSetMs)) {
            s += " " + Strings.get("Absent").lowercase()
        } else {
            val sunRiseMinutes =
                (TimeUtils.getHours(sunRiseMs) * 60).toFloat() + TimeUtils.getMinutes(
                    sunRiseMs
                )
            val sunSetMinutes = (TimeUtils.getHours(sunSetMs) * 60).toFloat() + TimeUtils.getMinutes(
                sunSetMs
            )
            // Adding a full day before the modulo wraps past midnight: rise 06:30 (390) and set
            // 18:15 (1095) give 705 minutes; rise 22:00 (1320) and set 00:30 (30) give 150; equal
            // times give 0.
            var dayMinutes = (sunSetMinutes + 24 * 60 - sunRiseMinutes) % (24 * 60)
            // Hours are passed as a fraction, so 705 minutes becomes 11.75.
            var duration = DurationFormatter.formatHours(dayMinutes / 60)
            s += " " + duration
        }
        return s
    }

    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        var s = Strings.get("Sunrise")
        val ms = checkNotNull(momentModel.day.sunRiseSetTime).riseMillis
        // A zero riseMillis is treated as no sunrise; other values are formatted in the zone given
        // by TimeZoneProvider.
        s += " " + if (ms != 0L) TimeFormatter.formatTime(TimeZoneProvider.getTimeZone(), ms, false, true) else Strings.get("Absent").lowercase()
        return s
    }

    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        var s = Strings.get("Sunset")
        val ms = checkNotNull(momentModel.day.sunRiseSetTime).setMillis
        // Same rule as sunrise: a zero setMillis prints as absent.
        s += " " + if (ms != 0L) TimeFormatter.formatTime(TimeZoneProvider.getTimeZone(), ms, false, true) else Strings.get("Absent").lowercase()
        return s
    }

}
