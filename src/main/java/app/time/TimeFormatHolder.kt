/*
 * Holds the app-wide TimeFormat: a custom one once assigned, otherwise a default built at first
 * access from the system's 24-hour setting. Assigning a different instance fires changeEvent.
 */
package app.time

import android.text.format.DateFormat
import app.core.ActivityProvider
import rs.lib.mp.event.EventDispatcher2

object TimeFormatHolder {
    private var customFormat: TimeFormat? = null

    @JvmStatic
    var format: TimeFormat
        get() = customFormat ?: defaultFormat

        set(value) {
            // TimeFormat does not override equals, so this compares instances, and reassigning the
            // same object fires nothing.
            if (customFormat == value) return

            customFormat = value
            _changeEvent.fire()
        }

    private val _changeEvent = EventDispatcher2()

    val changeEvent: EventDispatcher2
        get() = _changeEvent

    private val defaultFormat: TimeFormat = createDefaultFormat()

    @JvmStatic
    fun createDefaultFormat(): TimeFormat {
        // Both literal patterns parse to a TimeFormat, so checkNotNull does not throw here.
        return checkNotNull(
            TimeFormat.parse(
                if (DateFormat.is24HourFormat(
                        ActivityProvider.context)
                ) "H:mm:ss" else "h:mm:ss"))
    }
}
