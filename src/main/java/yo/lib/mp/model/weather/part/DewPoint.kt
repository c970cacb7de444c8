/*
 * Derives a dew point from a temperature and a 0..1 humidity fraction. validate fills it in only
 * when both inputs are error-free, and copies the temperature's source.
 */
package yo.lib.mp.model.weather.part

import kotlin.math.ln
import yo.lib.mp.model.yodata.YoNumber

class DewPoint(private val myTemperature: YoNumber, private val myHumidity: YoNumber) : YoNumber() {

    private fun computeDewPoint(temperature: Float, humidity: Float): Float {
        // E.g. 20 and 0.5 give p ≈ 0.647 and a dew point near 9.3. A humidity of 0 makes the log
        // infinite and the result NaN.
        val p = (17.271f * temperature / (temperature + 237.7f) + ln(humidity.toDouble())).toFloat()
        return 237.7f * p / (17.271f - p)
    }

    fun validate() {
        error = "notProvided"
        if (myTemperature.error != null) return
        if (myHumidity.error != null) return
        value = computeDewPoint(myTemperature.value, myHumidity.value)
        error = null
        source = myTemperature.source
    }
}
