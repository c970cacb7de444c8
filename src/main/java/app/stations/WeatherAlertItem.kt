/*
 * Wraps one WeatherAlert for display and turns its onset and end times into Moments in the time
 * zone of the alert's location. From these it builds time labels, an expired or live status and a
 * severity color. Each Moment is built lazily once and is null when the time is undefined, in
 * which case its side is shown as "?". getTimeText chooses among the expired, live, far-future and
 * near-term formats.
 */
package app.stations

import app.time.TimeUtils
import i18n.Strings
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.alert.WeatherAlert

class WeatherAlertItem(
    val alert: WeatherAlert
) : ViewModel() {

    /**
     * Looked up at construction, so the alert's locationId must already be in
     * LocationInfoCollection.
     */
    val location: LocationInfo = LocationInfoCollection.get(alert.locationId)

    val onsetMoment by lazy {
        val onset = alert.onset
        when {
            TimeUtils.isUndefined(onset) -> null
            else -> Moment(onset, location.timeZone)
        }
    }

    val endMoment by lazy {
        val ends = alert.ends
        when {
            TimeUtils.isUndefined(ends) -> null
            else -> Moment(ends, location.timeZone)
        }
    }

    /**
     * Shows the time only when the end falls in the cached day, or when both end and onset fall
     * tomorrow. For example, onset tomorrow at 09:00 and end tomorrow at 18:00 gives a bare time
     * for the end. Anything else gets the full label.
     */
    private fun formatEndTime(): String {
        val moment = endMoment ?: return "?"
        return when {
            moment.isWithinCachedDay -> moment.timeLabel
            moment.isTomorrow -> {
                val onset = onsetMoment
                when {
                    onset != null && onset.isTomorrow -> moment.timeLabel
                    else -> moment.fullLabel
                }
            }
            else -> moment.fullLabel
        }
    }

    /**
     * Shows the bare time only when the start falls in the cached day and the end is today.
     * Otherwise, including when there is no end, it shows the full label.
     */
    private fun formatStartTime(): String {
        val moment = onsetMoment ?: return "?"
        return when {
            moment.isWithinCachedDay && endMoment?.isToday ?: false -> moment.timeLabel
            else -> moment.fullLabel
        }
    }

    fun hasDetails(): Boolean {
        // True if either a description or an instruction exists.
        return alert.description != null || alert.instruction != null
    }

    fun getDescriptionText(): String {
        return alert.description ?: alert.summary
    }

    fun getSeverityColor(): Int {
        return when {
            alert.severity == "extreme" -> 0xAF1900
            alert.severity == "severe" -> 0xC67711
            alert.severity == "moderate" -> 0x117EB1
            else -> 0x69B3C5
        }
    }

    fun getDefaultColor(): Int {
        return 0x6A9343
    }

    fun getTimeText(): String {
        val onsetMoment = onsetMoment
        val end = endMoment
        when {
            // Expired is checked first, so an expired alert never gets the LIVE label.
            isExpired() -> return Strings.get("Weather expired")
            isLive() -> return Strings.get("LIVE") + " — " + formatEndTime()
            // For alerts starting after tomorrow: different days with the same year give two short
            // dates with the year appended once, and different years give two full dates.
            onsetMoment != null && end != null && onsetMoment.isAfterTomorrow -> {
                val onsetTime = onsetMoment.computeLocalTime()
                val endTime = end.computeLocalTime()
                val startDay = TimeUtils.dayOfYear(onsetTime)
                val endDay = TimeUtils.dayOfYear(endTime)
                if (startDay != endDay) {
                    val years = TimeUtils.yearOf(onsetTime) == TimeUtils.yearOf(endTime)
                    return when {
                        years -> {
                            val f0 = TimeUtils.formatShortDate(onsetTime)
                            val f1 = TimeUtils.formatShortDate(endTime)
                            TimeUtils.appendYear(TimeUtils.yearOf(onsetTime), "$f0 — $f1")
                        }
                        else -> {
                            val s = TimeUtils.formatDate(onsetTime)
                            "$s — ${TimeUtils.formatDate(endTime)}"
                        }
                    }
                }
                // Start and end on the same day give the date once, then the start and end times.
                val sDate = TimeUtils.formatDate(onsetTime)
                val sTime = TimeUtils.formatTime(onsetTime)
                return "$sDate $sTime — ${TimeUtils.formatTime(endTime)}"
            }
            else -> return formatStartTime() + " — " + formatEndTime()
        }
    }

    fun isExpired(): Boolean {
        return endMoment?.isBeforeToday ?: false
    }

    fun isLive(): Boolean {
        return onsetMoment?.isBeforeToday ?: false && !isExpired()
    }

    /**
     * Dispose of the alerts list item
     */
    override fun onDispose() {
        // nothing to do here
    }
}
