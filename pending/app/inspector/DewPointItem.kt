package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class DewPointItem : ViewRenderer() {
    private val labelLazy = lazy { inspector.findTextField("[humidity]") }

    /**
     * This is formatted fresh on every read from the current weather; nothing is cached.
     */
    override val targetId: String get() = WeatherUtil.formatDewPoint(inspector.model.weather)
    override val view2: TextField get() = labelLazy.value
}
