/*
 * Shows the current temperature in the inspector's huge font. As a ViewRenderer it supplies only
 * the text field and the formatted temperature string, with both formatting flags false.
 */
package app.inspector

import app.text2.TextField
import app.text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureItem : ViewRenderer() {
    private val textView by lazy {
        return@lazy TextFieldFactory.createTextField(inspector.hugeFontStyle)
    }

    override fun getView2(): TextField = textView

    override fun getTargetId(): String = WeatherUtil.formatTemperature(inspector.momentModel.weather, false, false)
}
