package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class WeatherDescriptionItem : ViewRenderer() {
    private val labelLazy = lazy { inspector.findTextField("[description]") }

    /**
     * This is recomputed on every read, so it always reflects the model's current weather.
     */
    override val targetId: String get() = WeatherUtil.formatDescription(inspector.model.weather)
    override val view2: TextField get() = labelLazy.value
}
