/*
 * Base class for GL-drawn cloud sheets: subclasses supply resizing, fades and animation, and put
 * their redraw work in doValidate, which a ControlledFunction runs after requestValidation
 * invalidates it. The cover gradient is held for subclasses, and it must be set with
 * applyCoverGradient before getCoverGradientList is read, because the backing field is lateinit.
 */
package app.sky.clouds

import color.AlphaColor
import app.gradient.GradientControlPoint
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.thread.ControlledFunction
import kotlin.math.min

abstract class AbstractCloudSheet : GlDrawable() {
    protected var validationEnabled: Boolean = true
    private var validator = ControlledFunction(::doValidate, "DoubleBitmapCloudSheet")
    var isPlay: Boolean = false
    abstract fun resize(w: Int, h: Int)
    abstract fun fadeIn(index: Int, delaySeconds: Float)
    /**
     * Shorthand for fadeIn with a one-second delay; fadeOutDefault does the same for fadeOut.
     */
    fun fadeInDefault(index: Int) {
        fadeIn(index, 1f)
    }
    abstract fun fadeOut(index: Int, delaySeconds: Float)
    fun fadeOutDefault(index: Int) {
        fadeOut(index, 1f)
    }
    abstract fun animate(layers: Int, speed: Float, angle: Float)

    override fun doDispose() {
        validator.schedule()
        validator.dispose()
        super.doDispose()
    }

    protected abstract fun doValidate()

    protected fun requestValidation() {
        validator.invalidate()
    }

    fun applyCoverGradient(stops: ArrayList<GradientControlPoint>) {
        _coverGradient = stops
        validationEnabled = false
    }

    protected lateinit var _coverGradient: ArrayList<GradientControlPoint>

    fun createCoverGradient(): ArrayList<GradientControlPoint> {
        // Two stops of one color, with alpha 0 at position 128 rising to alpha 1 at 255.
        val transparent = AlphaColor(0xFFFFFF, 0f)
        val opaque = AlphaColor(0xFFFFFF, 1f)
        return arrayListOf(
            GradientControlPoint(transparent.color, 128f, transparent.alpha),
            GradientControlPoint(opaque.color, 255f, min(1f, opaque.alpha))
        )
    }

    fun getCoverGradientList(): ArrayList<GradientControlPoint> = _coverGradient

    fun stopValidation() {
        validationEnabled = false
        requestValidation()
    }
}
