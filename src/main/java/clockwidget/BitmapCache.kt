package clockwidget

import android.content.Context
import android.util.TypedValue
import android.widget.TextClock

/**
 * The big clock widget's date row, laid out off screen so that its width can be measured: a
 * TextClock showing the date pattern in the location's zone (a "GMT+3" style text), at a pixel
 * text size.
 */
class BitmapCache(context: Context) {
    private val clock = TextClock(context)

    fun setTextSize(size: Int) {
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    fun setDateFormat(pattern: String?) {
        clock.format12Hour = pattern
        clock.format24Hour = pattern
    }

    fun setGmtText(text: String?) {
        clock.timeZone = text
    }

    /** The natural width of the date text, as measure(0, 0) gives it. */
    fun measureWidth(): Int {
        clock.measure(0, 0)
        return clock.measuredWidth
    }
}
