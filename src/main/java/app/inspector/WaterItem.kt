/*
 * Shows a localized "Water" label with the swimming temperature. The text field is hidden when
 * there is no weather or no swimming temperature.
 */
package app.inspector

import i18n.Strings
import app.text2.TextField
import yo.lib.mp.model.weather.WeatherUtil

class WaterItem : ViewRenderer() {
    private val waterView by lazy {
        inspector.createText("[water]")
    }

    /**
     * Visibility is set before delegating to the base updateData. getTargetId reads it and returns
     * "?" for a hidden field.
     */
    override fun updateData() {
        val weather = inspector.momentModel.weather
        val visible = weather.have && weather.water.swimmingTemperature.isProvided()
        view2.isVisible = visible
        super.updateData()
    }

    override fun getTargetId(): String {
        if (!view2.isVisible) return "?"
        val weather = inspector.momentModel.weather
        val temperatureData = weather.water.swimmingTemperature
        return Strings.get("Water") + " " + WeatherUtil.formatTemperature(weather, temperatureData, false, false)
    }

    override fun getView2(): TextField = waterView
}
