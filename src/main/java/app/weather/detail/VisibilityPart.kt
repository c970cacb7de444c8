/*
 * Shows a visibility line from WeatherUtil.formatVisibility whenever weather data is present and
 * hides the field otherwise. Colors come from the inspector on each update and refresh.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import app.text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityPart : WeatherPart() {
    private val textView by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).apply {
            alignment = 0
        }
    }

    override val view: DisplayObject
        get() = textView

    override fun createViews() {
        // View created lazily.
    }

    override fun disposeViews() {
        // No-op.
    }

    override fun updateValues() {
        val weather = inspector.momentModel.weather
        // Only weather.have is checked here, with no separate test on the visibility value, unlike
        // the UV and water parts.
        val visibilityAvailable = weather.have
        textView.isVisible = visibilityAvailable
        if (visibilityAvailable) {
            val label = WeatherUtil.formatVisibility(weather)
            textView.text = label
        }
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
