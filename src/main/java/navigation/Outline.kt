/*
 * Wraps a flat array of interleaved x and y coordinates as a polygon outline, offering its
 * bounding rectangle and an even-odd point test. The bounds are worked out on the first call and
 * cached in the field for later calls. A trailing odd value is ignored by both.
 */
package navigation

import rs.lib.mp.pixi.Rectangle

class Outline(
    private val points: DoubleArray,
) {
    private var bounds: Rectangle? = null

    /**
     * Example: points (2,5), (0,1), (4,3) start at x 2, y 5 with zero size, then widen to x 0, y
     * 1, width 2, height 4, and finally to width 4. The same Rectangle object is cached and
     * returned, so changing it changes later results; an empty array gives null, which is not
     * cached.
     */
    fun getBounds(): Rectangle? {
        var result = bounds
        if (result == null) {
            for (index in 0 until points.size / 2) {
                val pointX = points[index * 2]
                val pointY = points[index * 2 + 1]

                if (result == null) {
                    result = Rectangle(pointX.toFloat(), pointY.toFloat(), 0f, 0f)
                    // Cached before it is widened, but since the same object is then mutated, the
                    // cache ends up holding the final bounds.
                    bounds = result
                } else {
                    if (pointX < result.x) {
                        result.width = (result.width + result.x - pointX).toFloat()
                        result.x = pointX.toFloat()
                    }
                    if (pointY < result.y) {
                        result.height = (result.height + result.y - pointY).toFloat()
                        result.y = pointY.toFloat()
                    }
                    if (pointX > result.x + result.width) {
                        result.width = (pointX - result.x).toFloat()
                    }
                    if (pointY > result.y + result.height) {
                        result.height = (pointY - result.y).toFloat()
                    }
                }
            }
        }
        return result
    }

    fun containsPoint(x: Double, y: Double): Boolean {
        return PointInPolygon.containsPoint(x, y, points)
    }
}
