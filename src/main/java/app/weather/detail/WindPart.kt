/*
 * Shows wind as a row with a text field, a rotating direction arrow and a direction label. The
 * result is one of five cases: a hidden part, an error text, a calm text, a speed text with the
 * word for variable, or a speed with arrow and direction. refresh only recolors the three
 * children.
 */
package app.weather.detail

import kotlin.math.abs

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.ui.LayoutContainer
import app.layout.ContainerLayout
import app.scene.WeatherStage
import app.landscape.ui2.RotatingImage
import app.text2.TextField
import app.text2.TextFieldFactory
import i18n.Strings
import app.units.UnitPostfixes
import app.units.UnitSystems
import weather.panel.WeatherStrings
import yo.lib.mp.model.weather.WeatherUtil

class WindPart : WeatherPart() {
    private var created = false
    private lateinit var container: LayoutContainer
    private lateinit var txt: TextField
    private lateinit var stateTxt: TextField
    private lateinit var arrow: RotatingImage

    override val view: DisplayObject
        get() = container

    override fun createViews() {
        // This guard keeps a later attach from rebuilding the row.
        if (created) return
        created = true
        val scale = PixiStage.current().uiManager.dpiScale
        container = LayoutContainer(ContainerLayout().apply {
            setItemSpacing(7.5f * scale)
            setCrossAlignment(2)
        })

        txt = TextFieldFactory.createTextField(inspector.fontStyle).apply {
            alignment = 0
        }
        container.addChild(txt)

        arrow = RotatingImage(WeatherStage.instance.uiAtlas.requireImage("arrow1").apply {
            frameMode = 2
        }).apply {
            // The arrow starts at π/6 radians, which is 30 degrees, until a direction is set.
            angle = (Math.PI / 6.0).toFloat()
            container.addChild(this)
        }

        stateTxt = TextFieldFactory.createTextField(inspector.fontStyle).apply {
            alignment = 0
        }
        container.addChild(stateTxt)
    }

    override fun disposeViews() {
        // No-op.
    }

    override fun updateValues() {
        val helper: WeatherStrings = WeatherStage.instance.helper
        val label = Strings.get("Wind")
        val weather = inspector.momentModel.weather
        val wind = weather.wind
        val speedValue = wind.speed.value
        var have = weather.have
        var text = ""
        var error: String? = null
        var arrowVisible = false

        // A wind error either hides the part or replaces the text.
        if (have) {
            error = wind.error
            if (error != null) {
                // A silent error hides the whole container and returns early, so text, arrow and
                // colors stay untouched. Any other error becomes the shown text and skips the
                // speed block.
                if (helper.isSilentError(error)) {
                    have = false
                } else {
                    text = helper.formatError(label, error)
                }
            }
        }

        container.isVisible = have
        if (!have) {
            return
        }

        if (error == null) {
            if (wind.speed.calm) {
                text = label + ":  " + Strings.get("Calm")
            } else {
                // Speeds are formatted as absolute values. With speed 5 and gusts 9, a dash and
                // the gusts text are appended. Gusts of 5.005 differ by only 0.005, not above
                // 0.01, so they are left out.
                var windSpeedString = UnitSystems.formatValue("wind_speed", abs(speedValue), false)
                val gustsSpeedValue = wind.gustsSpeed.value
                if (!java.lang.Float.isNaN(gustsSpeedValue)) {
                    if (abs(abs(speedValue) - abs(gustsSpeedValue)) > 0.01) {
                        windSpeedString += "-" + UnitSystems.formatValue("wind_speed", abs(gustsSpeedValue), false)
                    }
                }
                // If the current unit system has no wind speed unit, this throws
                // IllegalStateException.
                val windBaseUnit = UnitSystems.getCurrent().getUnit("wind_speed")
                    ?: throw IllegalStateException("Required value was null.")
                text = "$label  $windSpeedString ${UnitPostfixes.getPostfix(windBaseUnit)}"
                stateTxt.isVisible = false
                // With a variable direction, the label and speed stay in one text and the arrow
                // stays hidden. Otherwise the label is dropped and the direction goes to stateTxt.
                if (wind.direction.variable) {
                    val variableString = Strings.get("Variable").lowercase()
                    text += " $variableString"
                } else {
                    stateTxt.isVisible = true
                    val direction = wind.direction.value
                    if (error == null) {
                        // Degrees are turned into radians, so a direction of 90 gives an angle of
                        // about 1.571.
                        arrow.angle = (direction * Math.PI / 180).toFloat()
                    }
                    text = "$windSpeedString ${UnitPostfixes.getPostfix(windBaseUnit)}"
                    stateTxt.text = WeatherUtil.formatWindDirection(direction, true, false)
                    arrowVisible = true
                }
            }
        }

        txt.text = text
        container.invalidate()
        // arrowVisible is set only when the direction is known, so the error, calm and variable
        // cases hide both arrow and stateTxt.
        arrow.isVisible = arrowVisible
        stateTxt.isVisible = arrowVisible
        updateColors()
    }

    override fun refresh() {
        updateColors()
    }

    private fun updateColors() {
        val color = inspector.color2
        val alpha = inspector.alpha2
        // The arrow image stays white and only takes the shared alpha, while both text fields take
        // the inspector's color.
        arrow.image.color = 0xFFFFFF
        arrow.image.alpha = alpha
        txt.setMultColor(color)
        txt.alpha = alpha
        stateTxt.setMultColor(color)
        stateTxt.alpha = alpha
    }
}
