/*
 * Pairs the "[dewPoint]" text field, looked up once, with the dew point formatted from the moment
 * model's weather as target id.
 */
package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class DewPointItem : ViewRenderer() {
    private val labelLazy = lazy { inspector.findTextField("[dewPoint]") }

    override fun getTargetId(): String = WeatherUtil.formatDewPoint(inspector.momentModel.weather)
    override fun getView2(): TextField = labelLazy.value
}
