package app.lamp

import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class LampRay(private val image: TextureBitmap) {
    private var angle = 0f
    private var scale = 1f
    private var length = 400f
    private var radius = 70f

    /**
     * Thickness of ray at maximum.
     */
    private var thickness = 5f

    private fun updateVertices() {
        val v = computeVertices(angle, length, thickness, radius)
        // The ray is hidden while its projected length is 2 units or less.
        image.isVisible = abs(v[0]) > 2f
        // The quad spans from the origin to the projected end x, between the far y bounds.
        image.setVertex(0, originX() * scale, (v[3] + originY()) * scale)
        image.setVertex(1, (v[0] + originX()) * scale, (v[3] + originY()) * scale)
        image.setVertex(2, (v[0] + originX()) * scale, (v[4] + originY()) * scale)
        image.setVertex(3, originX() * scale, (v[4] + originY()) * scale)
    }

    /** The ray starts at the beacon's centre: the origin of the image's space, where BeaconLight puts the lamp. */
    private fun originX() = 0f

    private fun originY() = 0f

    fun setAngle(angle: Float) {
        this.angle = angle
        updateVertices()
    }

    fun setLength(length: Float) {
        this.length = length
        updateVertices()
    }

    fun setScale(scale: Float) {
        // Scale takes effect on the next setAngle or setLength, since vertices are not recomputed
        // here.
        this.scale = scale
    }

    companion object {
        /**
         * Projects the ray with perspective: returns the end x, then the near (thickness)
         * and far (radius) y bounds of the ray.
         */
        fun computeVertices(angle: Float, length: Float, thickness: Float, radius: Float): FloatArray {
            // Angle 0 maps to -90°, where cos is 0, so the ray has no x extent. Angle 90 gives cos
            // -1, and with length 400 the end x is -400 * 500 / 800 = -250.
            val radians = ((-angle - 90f) * PI / 180).toFloat().toDouble()
            val cosA = cos(radians)
            val depth = (sin(radians) * length + 100f + 200f).toFloat()
            val halfThickness = thickness / 2f
            val halfRadius = radius / 2f
            // 500 is the viewing distance. Dividing by z shrinks the far end more than the near
            // end.
            val farZ = depth + 500f
            val nearZ = 0 + 500f
            return floatArrayOf(
                (cosA * length).toFloat() * 500f / farZ,
                (halfThickness + 0f) * 500f / nearZ,
                (0f - halfThickness) * 500f / nearZ,
                (0f - halfRadius) * 500f / farZ,
                (halfRadius + 0f) * 500f / farZ
            )
        }
    }
}
