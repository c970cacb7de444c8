/*
 * A keyframe track whose values are lists of gradient control points, blended point by point in
 * mix. Results come back in one reused list, built from a pool of reused point objects. Each call
 * overwrites the list and points from the previous call, so callers must read or copy them before
 * interpolating again.
 */
package app.gradient

import color.ColorUtil
import interpolation.Interpolator2
import interpolation.Point2

abstract class KeyframeTrack(input: Array<Point2>) : Interpolator2(input) {
    private val result = ArrayList<GradientControlPoint>()
    private val pool = ArrayList<GradientControlPoint>(POINT_CAPACITY)
    private var changed = false

    init {
        for (i in 0 until POINT_CAPACITY) {
            pool.add(GradientControlPoint(0, 0f))
        }
    }

    private fun isSamePoint(p1: GradientControlPoint, p2: GradientControlPoint): Boolean {
        return p1.color == p2.color && p1.alpha == p2.alpha
    }

    /**
     * Points are paired by position, and pairing stops at the end of the shorter list. At t 0.25,
     * ratios 0 and 100 give 25.
     */
    override fun mix(
        t: Float,
        y1: Any,
        y2: Any
    ): Any {
        changed = true
        val points1 = y1 as ArrayList<GradientControlPoint>
        val points2 = y2 as ArrayList<GradientControlPoint>
        var i1 = 0
        var i2 = 0
        var pi = 0
        result.clear()
        while(i1<points1.size && i2<points2.size) {
            val p1 = points1[i1]
            // When the first list is longer, a point with the same colour and alpha as the one
            // before it is skipped, so the remaining points still line up with the second list.
            if (i1 > 0 && points1.size > points2.size) {
                val prev1 = points1[i1 - 1]
                if (isSamePoint(p1, prev1)) {
                    i1++
                    continue
                }
            }

            val p2 = points2[i2]
            i1++
            i2++

            if (pi == pool.size) pool.add(GradientControlPoint(0, 0f))
            val point = pool[pi]
            point.color = ColorUtil.interpolateColor(p1.color, p2.color, t)
            point.ratio = p1.ratio + (p2.ratio - p1.ratio) * t
            point.alpha = p1.alpha + (p2.alpha - p1.alpha) * t
            result.add(point)
            pi++
        }

        return result
    }

    fun interpolateCopy(tx: Float): Any {
        // This is cleared here and set by mix, so afterwards it shows whether valueAt blended two
        // keyframes.
        changed = false
        val points = checkNotNull(super.valueAt(tx))
        // If nothing was blended, the keyframe's list is copied into pooled points, so the caller
        // receives the pooled result list rather than the keyframe's own list.
        if (!changed) {
            points as ArrayList<GradientControlPoint>
            result.clear()
            for (i in 0 until points.size) {
                val p = points[i]
                if (i == pool.size) pool.add(GradientControlPoint(0, 0f))
                val point = pool[i]
                point.color = p.color
                point.ratio = p.ratio
                point.alpha = p.alpha
                result.add(point)
            }
            return result
        }
        return points
    }

    companion object {
        private const val POINT_CAPACITY = 5
    }
}
