/*
 * Shows the day length as text in a part of the inspector, formatted from the inspector's moment
 * model. updateValues and refresh both reapply the inspector's color and alpha, so a style refresh
 * needs no new text.
 */
package app.weather.detail

import app.text2.TextField
import app.text2.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.moment.MomentModelUtil

class DayLengthPart : WeatherPart() {
    /**
     * Built lazily, so the inspector's fontStyle must be set before the first access.
     */
    private val textView: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).also {
            it.alignment = 0
        }
    }

    override val view: DisplayObject
        get() = textView

    override fun createViews() {
    }

    override fun disposeViews() {
    }

    override fun updateValues() {
        val text = MomentModelUtil.formatDayLength(inspector.momentModel)
        textView.text = text
        updateColorAndAlpha()
    }

    private fun updateColorAndAlpha() {
        textView.setMultColor(inspector.color2)
        textView.alpha = inspector.alpha2
    }

    override fun refresh() {
        updateColorAndAlpha()
    }
}
