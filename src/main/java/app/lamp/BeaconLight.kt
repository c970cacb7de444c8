/*
 * A rotating beacon made of a lamp image and a ray image, where LampRay reshapes the ray's
 * vertices for the current angle. tick advances the angle, works out a brightness, and applies
 * colorTransform with that brightness as alpha to the lamp; the ray gets colorTransform unchanged.
 */
package app.lamp

import app.core.DebugFlags
import color.ColorTransform
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.PI
import kotlin.math.cos

class BeaconLight(private val lampImage: TextureBitmap, private val rayImage: TextureBitmap) : DisplayObjectContainer() {
    private val ray: LampRay = LampRay(rayImage)

    private var angle = 0f

    /**
     * Rotation speed, degrees per 20 ms.
     */
    var speed = 1.7f

    /**
     * Color transformation.
     */
    @JvmField
    var colorTransform = ColorTransform.create()

    /**
     * Internal opacity of max light.
     */
    private var brightness = 1f

    init {
        isInteractive = false
        addChild(rayImage)
        ray.setAngle(angle)
        addChild(rayImage)
        addChild(lampImage)
    }

    override fun doDispose() {
    }

    fun update() {
        applyLightColorTransform()
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        ray.setAngle(angle)
    }

    fun setRayLength(length: Float) {
        ray.setLength(length)
    }

    fun setRayScale(scale: Float) {
        ray.setScale(scale)
    }

    private fun applyLightColorTransform() {
        // The stage's shared scratch vector holds the alpha-adjusted transform only until it is
        // applied to the lamp.
        val matrix = PixiStage.current().scratchVectorA
        ColorTransform.applyAlpha(colorTransform, brightness, false, matrix)
        lampImage.setColorTransform(matrix)
        rayImage.setColorTransform(colorTransform)
    }

    fun tick(dt: Long) {
        // update angle
        var a = angle + speed * dt / 20 / DebugFlags.scale

        if (a > 360f) a = 0f
        setAngle(a)

        // update brightness
        brightness = 0f
        // Only the front half of the turn, below 90 or above 270 degrees, gives light. Example: 60
        // degrees gives 0.5 and 180 gives 0.
        if (a < 90f || a > 270f) brightness = cos(a * PI / 180.0).toFloat()
        applyLightColorTransform()
    }

    companion object {
    }
}
