/*
 * Describes one span of time, from start to end, with its weather, and can link to a following
 * interval through next. The copy constructor assigns the source's weather object and next link
 * directly, so both intervals then refer to the same objects. toString prints this interval plus
 * only the first linked one.
 */
package yo.lib.mp.model.weather

import app.time.TimeUtils
import text.CharClass

class WeatherInterval() {
    var weather: MomentWeather = MomentWeather()
        private set
    var start: Long = 0
        private set
    var end: Long = 0
        private set
    @JvmField
    var next: WeatherInterval? = null
    @JvmField
    var requestId: String? = null
    @JvmField
    var updateTime: Long = 0L

    constructor(source: WeatherInterval) : this() {
        start = source.start
        end = source.end
        next = source.next
        weather = source.weather

    }

    fun setEnd(end:Long) {
        this.end = end
    }

    fun setStart(start:Long) {
        this.start = start
    }

    override fun toString(): String {
        var result = toStringShallow()
        val next = this.next
        // Only one level of next is printed, in the shallow form, so a long chain is not walked.
        if (next != null) {
            result += "\nnext...\n" + CharClass.indent(next.toStringShallow())
        }
        return result

    }
    fun toStringShallow(): String {
        var result = ""
        result += "start=" + TimeUtils.formatReadable(start)
        result += "\nend=" + TimeUtils.formatReadable(end)
        result += "\nweather...\n" + CharClass.indent(weather.toString())
        return result;
    }

    fun dispose() {
    }
}
