/*
 * Shows the day's sunset time next to a sunset icon. updateData formats the time from the moment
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

class SunsetItem : InspectorItem() {
    private val row by lazy {
        val weatherStage = inspector.requireStage() as WeatherStage
        // Despite its name, this is the gap between icon and text: 4 times the UI scale, so a
        // scale of 2 gives 8.
        val maxHeight = 4 * weatherStage.uiManager.scale
        val textField = inspector.createText("[sunset]")
        val icon = WeatherStage.instance.root.requireImage("sunset")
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
        // A set time of 0 means there is no sunset that day, and the lowercase localized "Absent"
        // is shown instead.
        val sunset = inspector.momentModel.day.sunRiseSetTime.setMillis
        val timeString =
            if (sunset != 0L) {
                TimeFormatHolder.format.formatTime(sunset, false, true)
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
