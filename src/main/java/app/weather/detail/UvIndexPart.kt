/*
 * Shows a localized UV index line and hides the field when there is no weather or no UV value.
 * Colors are reapplied on both update and refresh.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import app.text2.TextFieldFactory
import i18n.Strings

class UvIndexPart : WeatherPart() {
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
        val uvIndex = weather.ultraVioletIndex
        // When the field is hidden, the old text stays in it and is not rewritten. With a value of
        // 5, the text is the localized label, a space, then 5.
        val isVisible = weather.have && uvIndex.isProvided()
        textView.isVisible = isVisible
        if (isVisible) {
            val value = uvIndex.value
            val text = "${Strings.get("UV index")} $value"
            textView.text = text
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
