/*
 * Turns the sky keyframe track into one point per keyframe. Each point's x is the keyframe's
 * position and its y is the color of that keyframe's last gradient control point. The getter
 * builds a new array on every read, from a private track instance.
 */
package gradient

import app.gradient.GradientControlPoint
import interpolation.Point2

object SkyGradientPoints {
    private val source = KeyframeTrackSky()

    val points: Array<Point2>
        get() {
            val track: KeyframeTrackSky = source
            val ratios: List<Any> = track.xVector
            val gradients: List<Any> = track.yVector
            val size: Int = ratios.size
            val result: MutableList<Point2> = ArrayList<Point2>()
            for (i: Int in 0 until size) {
                val ratio: Float = (ratios.get(i) as Number).toFloat()
                // Each keyframe's gradient needs at least one control point, or index size - 1 is
                // out of range.
                val gradient = gradients.get(i) as ArrayList<GradientControlPoint>
                // the last control point of each gradient
                val color: Int = gradient.get(gradient.size - 1).color
                result.add(Point2(ratio, color))
            }
            val array: Array<Point2> =
                result.toTypedArray()
            return array
        }
}
