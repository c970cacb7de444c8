/*
 * Pairs the fitted layout parameters of the clock time and its AM/PM marker.
 */
package clockwidget

open class ClockTextParams(
    @JvmField val timeParams: TextLayoutParams,
    @JvmField val amPmParams: TextLayoutParams) {
    override fun toString(): String {
        return "timeParams=$timeParams, amPm=$amPmParams"
    }
}
