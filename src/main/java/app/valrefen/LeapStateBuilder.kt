package app.valrefen

import app.time.TimeUtils
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Builds the notification content for a temperature leap: the leap's range (the forecast point
 * tomorrow against the same hour today), the location title and its time zone.
 */
class LeapStateBuilder {
    private var leap: TemperatureRange? = null
    private var title = ""
    private var timeZone = 0f

    fun setLeapForecast(leap: TemperatureRange) {
        this.leap = leap
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setTimeZone(timeZone: Float) {
        this.timeZone = timeZone
    }

    fun build(): LeapState {
        val leap = checkNotNull(leap) { "leap forecast not set" }
        // The range starts at tomorrow's point and ends at the same hour today.
        val isWarming = leap.startTemp > leap.endTemp
        val icon = if (isWarming) R.drawable.ic_arrow_upward_white_24dp else R.drawable.ic_arrow_downward_white_24dp
        val color = if (isWarming) WARMING_COLOR else COOLING_COLOR
        val localTime = TimeUtils.formatTime(TimeUtils.gmtToLocal(leap.startTime, timeZone))
        // formatTime gives "yyyy-MM-ddTHH:mm:ss"; the text shows the hour and minute.
        val hourMinute = if (localTime.length >= 16) localTime.substring(11, 16) else localTime
        val headline = Strings.get(if (isWarming) "Sudden warming" else "Sudden cooling")
        val text = Strings.get("Tomorrow") + " " + hourMinute + ": " +
                WeatherUtil.formatTemperature(leap.startTemp, false, false) + " (" +
                Strings.get("Today") + " " + WeatherUtil.formatTemperature(leap.endTemp, false, false) + ")"
        val fullTitle = if (title.isEmpty()) headline else "$headline, $title"
        return LeapState(icon, icon, color, fullTitle, text, localTime)
    }

    companion object {
        private const val WARMING_COLOR = 0xFFE65100.toInt()
        private const val COOLING_COLOR = 0xFF1565C0.toInt()
    }
}
