/*
 * Shows a "Moon Phase NN%" label next to an arrow whose direction depends on whether the moon is
 * growing. createViews builds a layout container holding the text field and a rotating arrow image
 * from the UI atlas. The lateinit fields are set only there, so createViews has to run before
 * view, refresh or updateValues are used. Colours are applied to the whole container, which covers
 * both children.
 */
package app.weather.detail

import app.landscape.ui2.RotatingImage
import app.scene.WeatherStage
import app.text2.TextField
import app.text2.TextFieldFactory
import i18n.Strings
import app.layout.ContainerLayout
import rs.lib.mp.ui.LayoutContainer
import kotlin.math.roundToInt

class MoonPhasePart: WeatherPart() {
    private var initialized = false
    private lateinit var container: LayoutContainer
    private lateinit var textView: TextField
    private lateinit var arrow: RotatingImage

    private fun applyColors() {
        container.setColorLight(inspector.color2)
        container.alpha = inspector.alpha2
    }

    override fun createViews() {
        // The flag makes repeated calls return early, so children are never added to the container
        // twice.
        if (initialized) return
        initialized = true

        val layout = ContainerLayout()
        layout.setCrossAlignment(2)
        container = LayoutContainer(layout)
        container.name = "moonPhase"

        val inspector = inspector
        var textView = TextFieldFactory.createTextField(inspector.fontStyle)
        textView.alignment = 0
        container.addChild(textView)
        this.textView = textView

        val textureAtlas = WeatherStage.instance.uiAtlas
        val texture = textureAtlas.requireImage("arrow1")
        texture.frameMode = 2

        val rotatingImage = RotatingImage(texture)
        container.addChild(rotatingImage)
        arrow = rotatingImage
    }

    override fun disposeViews() {

    }

    override val view get() = container

    override fun refresh() {
        applyColors()
    }

    override fun updateValues() {
        val model = inspector.momentModel

        var moonPhase = Strings.translate("Moon Phase")
        moonPhase += " "
        val sunState = model.astro.sunMoonState

        // The phase fraction becomes a rounded percentage; for example, 0.376 gives "38%".
        moonPhase += "${(sunState.moonPhase * 100).roundToInt()}%"
        this.textView.text = moonPhase
        // The arrow is set to -155 degrees while the moon is growing and -25 otherwise, converted
        // to radians; -25 degrees is about -0.436.
        var degree = if (inspector.momentModel.day.isMoonGrowing) -155f else -25f
        this.arrow.angle = (degree * Math.PI / 180f).toFloat()
        // The container is invalidated so the layout is recalculated for the new text.
        this.container.invalidate()
        applyColors()
    }

    companion object
}
