/*
 * Shows the formatted visibility distance of the current weather in a text field created by the
 * inspector.
 */
package app.inspector

import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityItem : ViewRenderer() {
    private val visibilityView by lazy {
        return@lazy inspector.createText("[visibility]")
    }

    override fun getTargetId(): String = WeatherUtil.formatVisibility(inspector.momentModel.weather)

    override fun getView2(): TextField = visibilityView
}
