/*
 * Shows the weather description in one text field, tinted with the inspector's secondary colour
 * and alpha. The field is built lazily with the inspector's font on first access. updateValues
 * fills it only when weather is present, and refresh reapplies the colours.
 */
package app.weather.detail

import app.text2.TextField
import app.text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionPart: WeatherPart() {
    private val textView: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).apply {
            alignment = 0
        }
    }

    private fun applyColors() {
        textView.setMultColor(inspector.color2)
        textView.alpha = inspector.alpha2
        textView.alpha = inspector.alpha2
    }

    override fun createViews() {

    }

    override fun disposeViews() {

    }

    override val view get() = textView

    override fun refresh() {
        applyColors()
    }

    override fun updateValues() {
        val weather = inspector.momentModel.weather
        val have = weather.have
        if (have) {
            // checkNotNull throws IllegalStateException if the formatter returns null for present
            // weather.
            textView.text = checkNotNull(WeatherUtil.formatDescription(weather))
        }
        textView.isVisible = have
        applyColors()
    }
}
