/*
 * Picks a random straight path across the area of box and passes its start x, start y, end x and
 * end y to Rect2, shifted by box.y. The angle comes from setAngle: a fixed Float in degrees, or a
 * Size range sampled on each call. About 30% of paths start on the top edge; the rest start on the
 * left or right edge at a random height and slope down or up. Each path is cut where it meets the
 * bottom.
 */
package landscape.planes

import app.core.Size
import random.RandomSource
import app.random.RandomUtils
import navigation.Rect2
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.tan

class ProjectileBounds(private val box: PlaneBox) {
    // angle in degrees, either a Float or a Size range to pick a random angle from
    private var angle: Any = 5f

    // project trajectory bounds
    fun projectTrajectory(): Rect2 {
        var w = box.width
        var h = box.height

        var trajectoryAngle = if (angle is Size) {
            RandomUtils.nextFloat((angle as Size).max, (angle as Size).min)
        } else {
            angle as Float
        }
        var left: Float
        var top: Float

        if (RandomSource.nextFloat() < 0.3f) {
            // random location from 0 to width
            left = RandomSource.nextFloat() * w
            if (left < w / 2) {
                top = 0f
            } else {
                // flip to opposite
                w = 0f
                // Mirroring maps a to 180 - a, so tan changes sign. For example, 5 becomes 175 and
                // tan(175°) = -tan(5°), which keeps the path descending while it runs right to
                // left.
                trajectoryAngle += (90f - trajectoryAngle) * 2f
                top = 0f
            }
        } else {
            val endX: Float
            if (RandomSource.nextFloat() < 0.5f) {
                endX = w
                left = 0f
            } else {
                // mirror the equation
                trajectoryAngle += (90f - trajectoryAngle) * 2f
                left = w
                endX = 0f
            }

            if (RandomSource.nextFloat() < 0.5f) {
                val minY = 0f
                // Here w is still the full box width. A 5-degree drop over that width must still
                // fit below the start height.
                val maxY = h - (w * tan(5f * PI / 180f)).toFloat()

                top = RandomUtils.nextFloat(minY, max(minY, maxY))
            } else {
                // Negating the angle makes the path rise from its starting height.
                trajectoryAngle = -trajectoryAngle
                val minY = (w / 2f * tan(5f * PI / 180f)).toFloat()
                val maxY = h
                top = RandomUtils.nextFloat(minY, max(minY, maxY))
            }
            w = endX
        }

        val tga = tan(trajectoryAngle * PI / 180f).toFloat()
        if (tga != 0f) {
            // stop where the trajectory reaches the bottom of the area
            val wy = h - top
            // Example: box 100x50, left 0, top 10, end 100, angle 30, tga ≈ 0.577. The drop of
            // 57.7 is at least wy = 40, so the end x becomes 40 / 0.577 ≈ 69.3 and the end y stays
            // 50. At 5 degrees the drop is 8.75, which gives an end y of 18.75.
            if (!((w - left) * tga < wy)) {
                w = left + wy * (1 / tga)
            } else {
                h = (w - left) * tga + top
            }
        } else {
            // With tga equal to 0 the path is flat, so the end y equals top.
            h = (w - left) * tga + top
        }

        // change perspectives to this object
        return Rect2(left, top - box.y, w, h - box.y)
    }

    fun setAngle(angle: Any) {
        this.angle = angle
    }
}
