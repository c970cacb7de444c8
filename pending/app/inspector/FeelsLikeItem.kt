package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikeItem : ViewRenderer() {
    /**
     * The lazy delegate defers the lookup to first use, so constructing the item never touches
     * inspector.
     */
    override val view2: TextField by lazy { inspector.findTextField("[feelsLike]") }

    override val targetId: String
        get() {
            val weather = inspector.model.weather
            return WeatherUtil.formatFeelsLike(weather)
        }
}
