/*
 * Holds what ClockViewParamsBuilder works out for one clock view; baseClockParams throws if read
 * before being set.
 */
package clockwidget

class ClockViewParams {
    @JvmField
    var isDaytime: Boolean = false
    @JvmField
    var hasNextAlarm = false
    @JvmField
    var nextAlarmText: String? = null
    val big = false
    @JvmField
    var gmtString: String? = null
    @JvmField
    var dateText: String? = null
    @JvmField
    var dateTextSize = 0
    lateinit var baseClockParams: ClockTextParams
}
