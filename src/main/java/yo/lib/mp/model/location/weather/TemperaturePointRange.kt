/*
 * Tracks the lowest and highest temperatures seen, each with the time it occurred, and can shift
 * both times into local time.
 */
package yo.lib.mp.model.location.weather

import app.time.TemperaturePoint
import app.time.TimeUtils

class TemperaturePointRange(@JvmField var min: TemperaturePoint?, @JvmField var max: TemperaturePoint?) {
    /**
     * NaN values are ignored and the first value seeds both ends. A later value replaces an end
     * only when it is strictly lower or higher, so a tie keeps the earlier time. Existing points
     * are mutated in place.
     */
    fun expand2(time: Long, value: Float) {
        if (java.lang.Float.isNaN(value)) return
        if (min != null) {
            if (value < min!!.value) {
                min!!.time = time
                min!!.value = value
            }
        } else {
            min = TemperaturePoint(time, value)
        }
        if (max != null) {
            if (value > max!!.value) {
                max!!.time = time
                max!!.value = value
            }
        } else {
            max = TemperaturePoint(time, value)
        }
    }

    fun toLocalTime(offset: Float) {
        if (min != null) {
            min!!.time = TimeUtils.toLocalTime(min!!.time, offset)
        }
        // This comparison runs after min is converted. If min and max are the same object, their
        // times now match, so max is not shifted a second time.
        if (min?.time != max?.time) {
            if (max != null) {
                max!!.time = TimeUtils.toLocalTime(max!!.time, offset)
            }
        }
    }

    override fun toString(): String {
        return "min...\n" + min + "\n" +
                "max....\n" + max
    }
}
