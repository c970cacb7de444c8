/*
 * Computes a feels-like temperature from temperature, humidity and wind. A provided custom value
 * wins. Otherwise temperatures at or below 10 use wind chill, those at or above 20 use the heat
 * index, and those in between pass through unchanged. validate must be rerun after the inputs
 * change, since it rewrites value, error, source or safeValue.
 */
package yo.lib.mp.model.weather.part

import kotlin.math.absoluteValue
import kotlin.math.exp
import kotlin.math.pow
import yo.lib.mp.model.yodata.YoNumber

class FeelsLikeTemperature(
    private val temperature: YoNumber,
    private val humidity: YoNumber,
    private val wind: Wind,
) : YoNumber() {
    /**
     * Takes the raw temperature as soon as that temperature is valid. It therefore still holds a
     * usable number when wind or humidity is missing and value is left NaN.
     */
    @JvmField
    var safeValue = Float.NaN
    val customValue = YoNumber()


    private fun computeHeatIndex(): Float {
        val T = temperature.value
        val h = humidity.value
        val H = 100 * h
        if (T < MIN_HEAT_INDEX_TEM) return T
        if (H < MIN_HUMIDITY_PERCENT) return T
        // Below 27 a vapour-pressure formula is used, with h as a 0..1 fraction. E.g. 25 and 0.6
        // give e ≈ 18.9 and a result near 25.6.
        if (T < 27) {
            val tmp = 17.27 * T / (T + 237.7)
            val e = (6.105 * h * exp(tmp)).toFloat()
            val temperatureApparent = 0.567 * T + 0.393 * e + 3.94
            return temperatureApparent.toFloat()
        }
        // Fahrenheit temperature, kept at float precision
        val tF = (T * 1.8 + 32).toFloat().toDouble()
        val hD = H.toDouble()
        // Regression in Fahrenheit and percent humidity; the result is converted back to Celsius
        // on return.
        val h1 = (-42.379
                + 2.04901523 * tF
                + 10.14333127 * hD
                - 0.22475541 * tF * hD
                - 6.83783 * 10.0.pow(-3.0) * tF.pow(2.0)
                - 5.481717 * 10.0.pow(-2.0) * hD.pow(2.0)
                + 1.22874 * 10.0.pow(-3.0) * tF.pow(2.0) * hD
                + 8.5282 * 10.0.pow(-4.0) * tF * hD.pow(2.0)
                - 1.99 * 10.0.pow(-6.0) * tF.pow(2.0) * hD.pow(2.0)
                )
        return ((h1.toFloat() - 32) / 1.8).toFloat()
    }

    private fun computeWindChill(): Float {
        val T = temperature.value
        val gustsSpeed = wind.gustsSpeed.value
        // Gusts take priority over mean speed. Either is scaled by 3.6 so it can be compared with
        // the KPH threshold. E.g. a temperature of 0 and 20 km/h give about -5.2.
        val v =
            if (gustsSpeed.isNaN()) wind.speed.value.absoluteValue / 1000 * 3600 else gustsSpeed.absoluteValue / 1000 * 3600
        if (T > MAX_WIND_CHILL_TEM) return T
        if (v <= MIN_WIND_CHILL_WIND_SPEED_KPH) return T
        return (13.12 + 0.6215 * T - 11.37 * v.toDouble().pow(.16) + 0.3965 * T * v.toDouble().pow(.16)).toFloat()
    }

    override fun clear() {
        super.clear()
        customValue.clear()
    }

    fun setContent(p: FeelsLikeTemperature) {
        super.setNumber(p)
        customValue.setNumber(p.customValue)
    }

    fun validate() {
        error = "notProvided"
        value = Float.NaN
        if (customValue.isProvided()) {
            value = customValue.value
            error = customValue.error
            source = customValue.source
            return
        }
        if (temperature.error != null) return
        var rt = temperature.value
        safeValue = rt
        if (rt <= MAX_WIND_CHILL_TEM) {
            // Only the mean speed's error is checked, even when gusts are used for the
            // calculation.
            if (wind.speed.error != null) return
            rt = computeWindChill()
        } else if (rt >= MIN_HEAT_INDEX_TEM) {
            if (humidity.error != null) return
            rt = computeHeatIndex()
        }
        value = rt
        safeValue = rt
        error = null
    }

    companion object {
        //heat index
        private const val MIN_HEAT_INDEX_TEM = 20f
        private const val MIN_HUMIDITY_PERCENT = 40f

        //wind chill
        private const val MAX_WIND_CHILL_TEM = 10f
        private const val MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8f
    }
}
