/*
 * Pairs the "[humidity]" text field, looked up once, with the humidity formatted from the moment
 * model's weather as target id.
 */
package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class HumidityItem : ViewRenderer() {
    private val labelLazy = lazy { inspector.findTextField("[humidity]") }

    override fun getTargetId(): String = WeatherUtil.formatHumidity(inspector.momentModel.weather)
    override fun getView2(): TextField = labelLazy.value
}
