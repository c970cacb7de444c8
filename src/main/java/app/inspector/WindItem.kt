/*
 * Shows the wind in a WindView: speed or a gust range, unit, direction text and a rotating arrow.
 * updateData picks one of four layouts: no data, calm, variable direction or fixed direction. It
 * sets the texts and visibilities for that layout. applyColors, also run on each update, applies
 * the inspector's text colour and alpha to every part.
 */
package app.inspector

import app.core.Clock
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import app.telemetry.CrashReporting
import app.units.UnitPostfixes
import app.units.UnitSystems
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.PI

class WindItem : InspectorItem() {
    private val windView by lazy {
        WindView(inspector)
    }

    override val view: DisplayObject
        get() = windView

    override fun initialize() {
    }

    override fun dispose() {
    }

    override fun update() {
        applyColors()
    }

    /**
     * The arrow always stays white and takes only the alpha, while the texts also take the
     * inspector's colour.
     */
    private fun applyColors() {
        val multColor = inspector.textColor()
        val alpha = inspector.textAlpha()
        windView.arrow.image.color = 0xffffff
        windView.arrow.image.alpha = alpha
        windView.speedText.setMultColor(multColor)
        windView.speedText.alpha = alpha
        windView.directionText.setMultColor(multColor)
        windView.directionText.alpha = alpha
        windView.unitText.setMultColor(multColor)
        windView.unitText.alpha = alpha
    }

    override fun updateData() {
        val weather = inspector.momentModel.weather
        val windData = weather.wind
        val speed = windData.speed.value
        var arrowVisible = false
        // With an error or no weather, all texts and the arrow are hidden.
        if (windData.error == null && weather.have) {

            windView.directionText.isVisible = true
            // Calm shows only the localized "Calm" in the direction text.
            if (windData.speed.calm) {
                windView.speedText.isVisible = false
                windView.unitText.isVisible = false
                windView.directionText.text = Strings.get("Calm")
            } else {
                var windMaxText = ""
                // A NaN speed leaves the speed text empty, and a crash report is posted to the
                // Clock instead of being sent inline.
                if (!speed.isNaN()) {
                    windMaxText = UnitSystems.formatValue("wind_speed", Math.abs(speed), false)
                } else {
                    Clock.instance().post {
                        CrashReporting.setStringKey("wind", windData.toString())
                        CrashReporting.recordException(IllegalStateException("windSpeed is NaN"))
                    }
                }
                val gusts = windData.gustsSpeed.value
                // Gusts are appended as a range when they differ from the speed by more than 0.01.
                // For example, a speed of 5 and gusts of 9 give "5-9". The suffix is skipped if
                // both format to the same text.
                if (!gusts.isNaN() && Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
                    val maxWind = UnitSystems.formatValue("wind_speed", Math.abs(gusts), false)
                    if (maxWind != windMaxText) {
                        windMaxText += "-$maxWind"
                    }
                }
                val unit = UnitSystems.getCurrent().getUnit("wind_speed")
                val directionData = windData.direction
                // A variable direction hides the speed text and the arrow. The range and unit go
                // into the unit text, and the direction text reads the localized "Variable".
                if (directionData.variable) {
                    windView.speedText.isVisible = false
                    windView.unitText.text = windMaxText + " " + UnitPostfixes.getPostfix(unit!!)
                    windView.unitText.isVisible = true
                    windView.directionText.text = Strings.get("Variable")
                } else {
                    val direction = directionData.value
                    // Direction is in degrees and the arrow angle is set in radians, so 90 becomes
                    // about 1.571.
                    windView.arrow.angle = (direction * PI / 180.0f).toFloat()
                    windView.unitText.text = UnitPostfixes.getPostfix(unit!!)
                    windView.unitText.isVisible = true
                    windView.directionText.text = WeatherUtil.formatWindDirection(direction, true, false)
                    windView.speedText.text = windMaxText
                    windView.speedText.isVisible = true
                    arrowVisible = true
                }
            }
        } else {
            windView.speedText.isVisible = false
            windView.directionText.isVisible = false
            windView.unitText.isVisible = false
        }
        // The arrow is visible only in the fixed-direction, non-calm case; every other path leaves
        // it hidden.
        windView.arrow.isVisible = arrowVisible
        applyColors()
        windView.validate()
    }
}
