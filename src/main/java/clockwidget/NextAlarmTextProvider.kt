/*
 * Looks up the stored alarms and formats the earliest enabled one as a short weekday-and-time
 * string for the clock widget.
 */
package clockwidget

import alarms.AlarmRepository
import android.content.Context
import android.text.format.DateFormat
import java.util.Date
import java.util.Locale

object NextAlarmTextProvider {
    /**
     * Picks a 24-hour or 12-hour skeleton to match the device setting and lets
     * getBestDateTimePattern order it for the current locale.
     */
    private fun formatAlarmTime(context: Context, time: Long): String {
        val dateFormat: CharSequence
        val alarmDateFormat: CharSequence
        dateFormat = if (DateFormat.is24HourFormat(context)) {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm")
        } else {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a")
        }
        alarmDateFormat = dateFormat

        return DateFormat.format(alarmDateFormat, Date(time)).toString()
    }


    /**
     * Finds the earliest enabled alarm and formats its time, or returns null when there is none.
     */
    fun getNextAlarmText(context: Context): String? {
        val contentResolver = context.contentResolver
        var nextAlarmText: String? = null
        // A null or empty result, or one with no enabled alarm, leaves the text null.
        val alarms = AlarmRepository.query(contentResolver, null, arrayOf<String?>(null))
        if (alarms != null && !alarms.isEmpty()) {
            var earliest: AlarmRepository? = null
            for (alarm in alarms) {
                if (!alarm.enabled) continue
                // before compares the alarm times; among equal times the first one in the list is
                // kept.
                if (earliest == null || alarm.alarmTime.before(earliest.alarmTime)) {
                    earliest = alarm
                }
            }
            if (earliest != null) {
                nextAlarmText = formatAlarmTime(context, earliest.alarmTime.timeInMillis)
            }
        }
        return nextAlarmText
    }
}
