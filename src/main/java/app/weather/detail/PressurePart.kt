/*
 * Shows the pressure value, or a formatted error, next to an arrow that points along the pressure
 * trend. createViews builds the container once, behind a flag. updateValues decides visibility,
 * text, arrow angle and the arrow's colour and alpha, which it stores in fields. applyColors,
 * which refresh also calls, pushes those fields onto the views. Errors that the helper calls
 * silent hide the whole part, while other errors show a message and no arrow.
 */
package app.weather.detail

import app.landscape.ui2.RotatingImage
import app.scene.WeatherStage
import app.text2.TextField
import app.text2.TextFieldFactory
import app.core.Log2
import i18n.Strings
import app.layout.ContainerLayout
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.ui.LayoutContainer
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs

class PressurePart: WeatherPart() {
    private var initialized = false
    private lateinit var container: LayoutContainer
    private lateinit var textView: TextField
    private lateinit var arrow: RotatingImage
    /**
     * The arrow tint and alpha persist between updates, so refresh can reapply the trend colour
     * without recomputing it.
     */
    private var arrowColor = 0xffffff
    private var arrowAlpha = 1f

    /**
     * Trends with a magnitude above 0.6666667 get 0xFC5052, and -1 means no trend colour. For
     * example, -0.8 gives 0xFC5052 and 0.5 gives -1.
     */
    private fun trendColor(trend: Float) = if (abs(trend) > 0.6666667f) 0xFC5052 else -1

    private fun applyColors() {
        textView.setMultColor(inspector.color2)
        textView.alpha = inspector.alpha2
        arrow.image.color = arrowColor
        // The arrow alpha is scaled by the inspector alpha; for example, 0.7 × 0.5 gives 0.35.
        arrow.image.alpha = arrowAlpha * inspector.alpha2
    }

    override fun createViews() {
        if (initialized) return
        initialized = true

        val uiManager = PixiStage.current().uiManager
        val scale = uiManager.scale

        var layout = ContainerLayout()
        layout.setItemSpacing(7.5f * scale)
        this.container = LayoutContainer(layout)

        val inspector = inspector
        var textView = TextFieldFactory.createTextField(inspector.fontStyle)
        textView.alignment = 0
        textView.setWidth(200f * scale)
        container.addChild(textView)
        this.textView = textView

        val textureAtlas = WeatherStage.instance.uiAtlas
        val texture = textureAtlas.requireImage("arrow1")
        texture.frameMode = 2

        val rotatingImage = RotatingImage(texture)
        // The arrow starts at 30 degrees in radians until a trend sets its angle.
        rotatingImage.angle = 30 * Math.PI.toFloat() / 180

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
        val strings = WeatherStage.instance.helper
        val model = inspector.momentModel

        val weather = model.weather
        val pressure = weather.pressure

        val text = Strings.translate("Pressure")

        var have = weather.have
        // The defaults are reset on each update, so a strong-trend colour from an earlier update
        // does not linger.
        arrowColor = inspector.color2
        arrowAlpha = inspector.alpha2
        var haveTrend = false
        var errorId = ""
        var error: String? = null
        if (have) {
            error = pressure.error
            // A silent error hides the part. Any other error is turned into a message that
            // combines the translated "Pressure" label with the error.
            if (error != null) {
                val s = strings.isSilentError(error)
                if (s) {
                    have = false
                } else {
                    errorId = strings.formatError(text, error)
                }
            }
        }
        val container = this.container
        container.isVisible = have
        if (!have) return

        var pressureText: String
        if (error == null) {
            pressureText = text + " " + WeatherUtil.formatPressureValue(weather)


            // With a valid value the arrow starts fully opaque, and a strong trend switches it to
            // the trend colour at 0.7 alpha.
            arrowAlpha = 1f

            val trend = WeatherUtil.selectTrend(weather)
            // A NaN trend leaves haveTrend false, which hides the arrow further down.
            if (!trend.isNaN()) {
                haveTrend = true

                val color = trendColor(trend)
                if (color != -1) {
                    arrowColor = color
                    arrowAlpha = 0.7f
                }
                this.arrow.angle = (angleForTrend(trend) * Math.PI / 180).toFloat()
            }

        } else {
            pressureText = errorId
        }

        textView.text = pressureText
        container.invalidate()
        arrow.isVisible = haveTrend
        applyColors()
    }

    companion object {
        // Angle in degrees: -90 tilted by 0, 25 or 70 depending on the trend's size, to the side given by its sign
        fun angleForTrend(trend: Float): Float {
            if (trend.isNaN()) {
                // updateValues checks for NaN before calling this, so this path only serves other
                // callers.
                Log2.error("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val a = abs(trend)

            val value = when {
                a > 0.6666667f -> 70f
                a > 0.23333333f -> 25f
                else -> 0f
            }
            // For example, 0.5 exceeds 0.23333333, giving 25 and then -25 - 90 = -115. A trend of
            // -0.8 gives 70 - 90 = -20, and 0.1 gives -90.
            return (if (trend > 0) -value else value) - 90
        }
    }
}
