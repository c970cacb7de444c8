package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class HumidityItem : ViewRenderer() {
    /**
     * The text field is looked up once, on first access, and the same instance is reused
     * afterwards.
     */
    private val labelLazy = lazy { inspector.findTextField("[humidity]") }

    override val targetId: String get() = WeatherUtil.formatHumidity(inspector.model.weather)
    override val view2: TextField get() = labelLazy.value
}
