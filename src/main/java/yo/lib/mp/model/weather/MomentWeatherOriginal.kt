package yo.lib.mp.model.weather

import rs.lib.mp.RsError

/**
 * The state of the weather load that a substituted MomentWeather stands in for: where it came
 * from ("current" for the current weather), its error, whether it had data, whether it had
 * expired, and when it was updated. A null source means nothing was substituted.
 */
class MomentWeatherOriginal {
    @JvmField
    var source: String? = null
    @JvmField
    var error: RsError? = null
    @JvmField
    var have = false
    @JvmField
    var isExpired = false
    @JvmField
    var updateTime = 0L

    fun clear() {
        source = null
        error = null
        have = false
        isExpired = false
        updateTime = 0L
    }

    fun clone(): MomentWeatherOriginal {
        val result = MomentWeatherOriginal()
        result.source = source
        result.error = error
        result.have = have
        result.isExpired = isExpired
        result.updateTime = updateTime
        return result
    }

    override fun toString(): String =
        "source=$source, have=$have, isExpired=$isExpired, updateTime=$updateTime, error=$error"
}
