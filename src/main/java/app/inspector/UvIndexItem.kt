/*
 * Shows a localized "UV index" label with its value. The text field is hidden when there is no
 * weather or no UV index.
 */
package app.inspector

import i18n.Strings
import app.text2.TextField

class UvIndexItem : ViewRenderer() {
    private val uvView by lazy {
        inspector.createText("[uvIndex]")
    }

    /**
     * Visibility is set before delegating to the base updateData. getTargetId reads it and returns
     * "?" for a hidden field.
     */
    override fun updateData() {
        val weather = inspector.momentModel.weather
        val visible = weather.have && weather.ultraVioletIndex.isProvided()
        view2.isVisible = visible
        super.updateData()
    }

    override fun getTargetId(): String {
        if (!view2.isVisible) return "?"
        val value = inspector.momentModel.weather.ultraVioletIndex.value
        return Strings.get("UV index") + " " + value
    }

    override fun getView2(): TextField = uvView
}
