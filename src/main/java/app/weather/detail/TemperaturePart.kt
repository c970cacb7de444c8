/*
 * Shows the current temperature as one text field in the inspector's temperature font.
 * updateValues reformats the text, and refresh only recolors it.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import app.text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

class TemperaturePart : WeatherPart() {
    override val view: DisplayObject
        get() = textView

    /**
     * The field is built lazily on the first read of view. attach reads view only after it has set
     * inspector, which the font style comes from.
     */
    private val textView by lazy {
        TextFieldFactory.createTextField(inspector.temperatureFontStyle)
    }

    override fun createViews() {
        // View created lazily.
    }

    override fun disposeViews() {
        // No-op.
    }

    override fun updateValues() {
        val temperatureString = WeatherUtil.formatTemperature(
            inspector.momentModel.weather,
            false,
            false
        )
        textView.text = temperatureString
        updateColors()
    }

    override fun refresh() {
        updateColors()
    }

    private fun updateColors() {
        textView.setMultColor(inspector.color2)
        textView.alpha = inspector.alpha2
    }
}
