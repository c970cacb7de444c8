/*
 * Supplies the "[feelsLike]" text field, looked up on first use, and the feels-like value
 * formatted from the current weather as target id.
 */
package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikeItem : ViewRenderer() {
    private val feelsLikeView: TextField by lazy { inspector.findTextField("[feelsLike]") }

    override fun getView2(): TextField = feelsLikeView

    override fun getTargetId(): String {
        val weather = inspector.momentModel.weather
        return WeatherUtil.formatFeelsLike(weather)
    }
}
