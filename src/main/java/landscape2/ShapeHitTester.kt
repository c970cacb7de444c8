package landscape2

import gl.particles.Vector2

/**
     * Tells whether a point lies above the polyline through [points].
     * For the segment (prev, point) that spans the point's x:
     *   y(x) = prev.y + (x-prev.x)*(point.y-prev.y)/(point.x-prev.x)
     */
    class ShapeHitTester(private val points:Array<Vector2>) {
        /**
         * Checks every segment whose x range contains p's x, including shared endpoints, so it
         * returns true if p lies above any such segment. Points are expected in ascending x.
         * Points outside the x range give false.
         */
        fun isPointAboveBoundary(p:Vector2):Boolean {

            var prev: Vector2? = null
            for (point in points) {
                if (prev == null) {
                    prev = point
                    continue
                }
                if (p.getValues()[0] >= prev.getValues()[0] && p.getValues()[0] <= point.getValues()[0]) {
                    // For example, prev (0,0), point (10,20) and p.x=5 give y=10.
                    val closestPointY = prev.getValues()[1] + (p.getValues()[0] - prev.getValues()[0]) * (point.getValues()[1] - prev.getValues()[1]) / (point.getValues()[0] - prev.getValues()[0])
                    if (p.getValues()[1] > closestPointY) {
                        return true
                    }
                }
                prev = point
            }
            return false
        }
    }
