/*
 * Shows a localized "Pressure" label with the formatted value, plus an arrow rotated by the
 * pressure trend. updateData computes the text, the arrow state and the arrow colour. applyColors,
 * which also runs on each update, reapplies the inspector's text colour and alpha.
 */
package app.inspector

import app.core.Log2 as Log
import i18n.Strings
import app.layout.ContainerLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import app.scene.WeatherStage
import app.text2.TextField
import app.landscape.ui2.RotatingImage
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.PI

class PressureItem : InspectorItem() {
    /**
     * Default white and opaque. updateData resets both from the inspector's text colour and alpha
     * on every call before a strong trend can override them.
     */
    private var arrowColor = 0xffffff
    private var arrowAlpha = 1.0F

    private val container by lazy {
        val layout = ContainerLayout()
        layout.setCrossAlignment(2)
        LayoutContainer(layout).apply {
            name = "pressure"
            addChild(valueText)
            addChild(arrow)
        }
    }

    private val valueText: TextField by lazy {
        inspector.createText("[pressure]")
    }

    /**
     * The pivot offsets scale with the UI scale, so a scale of 2 gives -5 on each axis.
     */
    private val arrow: RotatingImage by lazy {
        val weatherStage = inspector.requireStage() as WeatherStage
        val scale = weatherStage.uiManager.scale
        val texture = weatherStage.root.requireImage("arrow1")
        texture.frameMode = 2
        RotatingImage(texture).apply {
            pivotX = -2.5F * scale
            pivotY = -2.5F * scale
        }
    }

    override val view: DisplayObject
        get() = container

    override fun initialize() {
    }

    override fun dispose() {
    }

    override fun update() {
        applyColors()
    }

    /**
     * The value is shown only when the pressure has no error and the weather is present; otherwise
     * the tail is "?". The arrow is shown only when, in addition, the trend is a number.
     */
    override fun updateData() {
        val weather = inspector.momentModel.weather
        val pressureEntity = weather.pressure
        val text = Strings.get("Pressure") + " "
        arrowColor = inspector.textColor()
        arrowAlpha = inspector.textAlpha()
        var arrowVisible = false
        val tail =
            if (pressureEntity.error == null && weather.have) {
                // Forced to full alpha for real data; applyColors still multiplies it by the
                // inspector's text alpha.
                arrowAlpha = 1.0F
                val value = WeatherUtil.formatPressureValue(weather)
                val trend = WeatherUtil.selectTrend(weather)
                if (!trend.isNaN()) {
                    // A strong trend beyond 2/3 in either direction turns the arrow red at 0.7
                    // alpha. For example, a trend of -0.8 qualifies.
                    if (Math.abs(trend) > 2f / 3f) {
                        arrowColor = 0xfc5052
                        arrowAlpha = 0.7F
                    }
                    val angle = trendToAngle(trend)
                    // trendToAngle returns degrees, and the arrow angle is set in radians.
                    arrow.angle = (angle * PI / 180.0f).toFloat()
                    arrowVisible = true
                }
                value
            } else "?"
        valueText.text = text + tail
        arrow.isVisible = arrowVisible
        applyColors()
        container.validate()
    }

    private fun applyColors() {
        valueText.setMultColor(inspector.textColor())
        valueText.alpha = inspector.textAlpha()
        arrow.image.color = arrowColor
        // The arrow's own alpha is scaled by the text alpha, so a strong trend at text alpha 0.5
        // ends at 0.35.
        arrow.image.alpha = arrowAlpha * inspector.textAlpha()
    }

    companion object {
        /**
         * Maps the trend to degrees around -90. Above 2/3 the magnitude is 70, above 0.7/3 (about
         * 0.233) it is 25, and otherwise 0. Rising trends subtract and falling trends add. So 0.5
         * gives -115, -0.8 gives -20 and 0.1 gives -90. NaN is logged and returned as NaN.
         */
        fun trendToAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Log.error("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val direction = trend > 0
            val power = Math.abs(trend)
            val rotation =
                if (power > 2f / 3f) 70f
                else if (power > 0.7f / 3) 25f
                else {
                    0f
                }
            return if (direction) -rotation - 90f else rotation - 90f
        }
    }
}
