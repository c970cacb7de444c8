/*
 * Shows the swimming water temperature as the localized word for water followed by the formatted
 * value. The field is hidden when weather is missing or the value is not provided.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import app.text2.TextFieldFactory
import i18n.Strings
import yo.lib.mp.model.weather.WeatherUtil

class WaterTemperaturePart : WeatherPart() {
    override val view: DisplayObject
        get() = textView

    private val textView by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).apply {
            alignment = 0
        }
    }

    override fun createViews() {
        // View created lazily.
    }

    override fun disposeViews() {
        // No-op.
    }

    override fun updateValues() {
        val weather = inspector.momentModel.weather
        val temperature = weather.water.swimmingTemperature
        // Both conditions must hold. On a hidden update, the previous text is left as it was, and
        // only visibility and colors change.
        val isVisible = weather.have && temperature.isProvided()

        if (isVisible) {
            // This overload formats the given swimming value rather than the air temperature that
            // TemperaturePart shows.
            val temperatureString = WeatherUtil.formatTemperature(
                weather,
                temperature,
                false,
                false
            )
            val label = Strings.get("Water") + " $temperatureString"
            textView.text = label
        }

        textView.isVisible = isVisible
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
