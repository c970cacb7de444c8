/*
 * Shows the formatted feels-like temperature in a text field that is created on first access with
 * the inspector's font. Each update sets visibility from weather presence, writes the text only
 * for present weather, and reapplies the secondary colour and alpha, as refresh also does.
 */
package app.weather.detail

import app.text2.TextField
import app.text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikePart: WeatherPart() {

    private val textView: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).apply {
            alignment = 0
        }
    }

    private fun applyColors() {
        textView.setMultColor(inspector.color2)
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
        // With no weather the field is hidden, and its last text stays in place until weather
        // returns.
        textView.isVisible = have
        if (have) {
            textView.text = WeatherUtil.formatFeelsLike(weather)
        }
        applyColors()
    }
}
