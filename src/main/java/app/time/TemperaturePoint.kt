package app.time

/**
 * A temperature at a moment: [time] in milliseconds and [value] in degrees Celsius. The ends of a
 * TemperaturePointRange are points, moved in place as the range grows.
 */
class TemperaturePoint(@JvmField var time: Long, @JvmField var value: Float) {
    override fun toString(): String {
        return "time=" + TimeUtils.formatTime(time) + ", value=" + value
    }
}
