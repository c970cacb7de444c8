/*
 * Shows the moon phase as localized text with a percentage, next to an arrow whose angle depends
 * on whether the moon is growing. The container, label and arrow are all built lazily, so the
 * first read of view or updateData creates them. updateData rewrites text and rotation,
 * invalidates the layout and reapplies colors, while update only reapplies text color and alpha.
 */
package app.inspector

import app.landscape.ui2.RotatingImage
import kotlin.math.PI
import kotlin.math.roundToInt
import app.layout.ContainerLayout
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import app.scene.WeatherStage

class MoonPhaseItem : InspectorItem() {
    private val root by lazy {
        val layout = ContainerLayout()
        layout.setCrossAlignment(2)
        val result = LayoutContainer(layout)
        result.name = "moonPhase"
        result.addChild(label)
        result.addChild(arrow)
        result
    }

    private val label by lazy { inspector.findTextField("[moonPhase]") }

    private val arrow by lazy {
        val bitmap = WeatherStage.instance.uiAtlas.requireImage("arrow1")
        bitmap.frameMode = 2
        RotatingImage(bitmap)
    }

    override fun initialize() {
    }

    override fun dispose() {
    }

    override val view: DisplayObject
        get() = root

    override fun update() {
        updateColors()
    }

    override fun updateData() {
        val moonPhase = Strings.get("Moon Phase")
        // The phase fraction becomes a whole percent; for example 0.456 gives 45.6, rounded to 46,
        // so the label ends in "46%".
        val phasePercentage = (inspector.momentModel.astro.sunMoonState.phase * 100f).roundToInt()
        val moonPhaseText = moonPhase + " " + phasePercentage + "%"
        label.text = moonPhaseText
        val phi: Float
        // While growing the arrow turns to -155° (about -2.71 rad), otherwise to -25° (about -0.44
        // rad).
        if (inspector.momentModel.day.isMoonGrowing) {
            phi = (-155f * PI / 180f).toFloat()
        } else {
            phi = (-25f * PI / 180f).toFloat()
        }
        arrow.rotation = phi
        root.invalidate()
        updateColors()
    }

    private fun updateColors() {
        root.setColorLight(inspector.textColor())
        root.alpha = inspector.alpha
    }

    companion object
}
