package navigation

object PointInPolygon {
    // Even-odd rule: the result flips at every polygon edge crossed by a horizontal ray from the point.
    fun containsPoint(x: Double, y: Double, vertices: DoubleArray): Boolean {
        // Vertices are packed as x0,y0,x1,y1,...; an odd trailing value is ignored.
        val nvert = vertices.size / 2
        var j = nvert - 1
        var outside = false
        for (i in 0 until nvert) {
            // An edge counts only when y lies between its endpoint heights, one of them strictly
            // below y, so the division below never divides by zero.
            if (vertices[i*2+1] < y && vertices[j*2+1] >= y || vertices[j*2+1] < y && vertices[i * 2 + 1] >= y) {
                if (vertices[i*2] <= x || vertices[j*2] <= x) {
                    // This is the x where the edge crosses height y.
                    if (vertices[i*2] + (y - vertices[i*2+1]) / (vertices[j*2+1] - vertices[i*2+1]) * (vertices[j*2] - vertices[i * 2]) < x) {
                        outside = !outside
                    }
                }
            }
            j = i
        }
        return outside
    }
}
