/*
 * Pairs the "[description]" text field, looked up once, with the weather description formatted
 * from the moment model as target id.
 */
package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class WeatherDescriptionItem : ViewRenderer() {
    private val labelLazy = lazy { inspector.findTextField("[description]") }

    override fun getTargetId(): String = WeatherUtil.formatDescription(inspector.momentModel.weather)
    override fun getView2(): TextField = labelLazy.value
}
