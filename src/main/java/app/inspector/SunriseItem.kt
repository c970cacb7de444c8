/*
 * Shows the day's sunrise time next to a sunrise icon. updateData formats the time from the moment
 * model's day, and applyColors, also run on each update, applies the inspector's text colour and
 * alpha.
 */
package app.inspector

import i18n.Strings
import app.layout.ContainerLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.IconLabel
import app.scene.WeatherStage
import app.time.TimeFormatHolder

class SunriseItem : InspectorItem() {
    private val row by lazy {
        val weatherStage = inspector.requireStage() as WeatherStage
        // Despite its name, this is the gap between icon and text: 4 times the UI scale, so a
        // scale of 2 gives 8.
        val maxHeight = 4 * weatherStage.uiManager.scale
        val textField = inspector.createText("[sunrise]")
        val icon = WeatherStage.instance.root.requireImage("sunrise")
        IconLabel(icon, textField).apply {
            setSpacing(maxHeight)
            layout.let { (it as ContainerLayout).setCrossAlignment(2) }
        }
    }

    override val view: DisplayObject
        get() = row

    override fun initialize() {
    }

    override fun dispose() {
    }

    override fun update() {
        applyColors()
    }

    override fun updateData() {
        // A rise time of 0 means there is no sunrise that day, and the lowercase localized
        // "Absent" is shown instead.
        val sunrise = inspector.momentModel.day.sunRiseSetTime.riseMillis
        val timeString =
            if (sunrise != 0L) {
                TimeFormatHolder.format.formatTime(sunrise, false, true)
            } else {
                Strings.get("Absent").lowercase()
            }
        // A null result from the formatter leaves the label empty.
        row.text = timeString ?: ""
        applyColors()
    }

    /**
     * Applied on every update as well as after data changes, so colour changes in the inspector
     * show without a data refresh.
     */
    private fun applyColors() {
        row.setColorLight(inspector.textColor())
        row.alpha = inspector.textAlpha()
    }
}
