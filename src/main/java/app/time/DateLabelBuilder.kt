package app.time

import android.text.format.DateFormat
import java.util.Locale

/**
 * Puts a date's parts, already written out in the app's language (weekday and month names, the day
 * number), into the order and separators that the locale uses for a "weekday, month day" date.
 */
object DateLabelBuilder {
    @JvmStatic
    fun build(weekday: String, month: String, day: String, locale: Locale): String {
        val pattern = DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd")
        val sb = StringBuilder()
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            if (c == '\'') {
                // quoted literal text; '' stands for one quote
                var j = i + 1
                while (j < pattern.length) {
                    if (pattern[j] == '\'') {
                        if (j + 1 < pattern.length && pattern[j + 1] == '\'') {
                            sb.append('\'')
                            j += 2
                            continue
                        }
                        break
                    }
                    sb.append(pattern[j])
                    j++
                }
                if (j == i + 1) sb.append('\'')
                i = j + 1
                continue
            }
            var j = i
            while (j < pattern.length && pattern[j] == c) j++
            when (c) {
                'E', 'c' -> sb.append(weekday)
                'M', 'L' -> sb.append(month)
                'd' -> sb.append(day)
                else -> if (!c.isLetter()) sb.append(pattern, i, j)
            }
            i = j
        }
        return sb.toString().trim()
    }
}
