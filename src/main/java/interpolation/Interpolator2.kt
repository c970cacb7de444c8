/*
 * Stores the points as parallel x and y lists and answers lookups at a given x by finding the pair
 * of points on either side of it, then passing the fraction between them to the subclass's mix.
 * The index field remembers the last segment, so lookups close to the previous one start nearby,
 * and setPoints resets it to the middle. Lookups need at least one point and x values in ascending
 * order.
 */
package interpolation

abstract class Interpolator2 {
    lateinit var xVector: ArrayList<Float>
        protected set
    lateinit var yVector: ArrayList<Any>
        protected set
    private var index = 0

    protected abstract fun mix(t: Float, v1: Any, v2: Any): Any

    constructor(input: Array<Point2>) {
        setPoints(input)
    }

    fun valueAt(time: Float): Any {
        // Walks from the cached segment to the one that contains time, clamping at both ends
        var i = index
        var x = xVector[i]
        while (time < x) {
            if (i == 0) return yVector[i]
            i--
            index = i
            x = xVector[i]
        }
        val size = xVector.size
        while (time >= x) {
            i++
            if (i == size) {
                return yVector[size - 1]
            }
            x = xVector[i]
            // Remembers the left end of the segment that holds time, for the next lookup.
            index = i - 1
        }
        val xLeft = xVector[i - 1]
        val yLeft = yVector[i - 1]
        val yRight = yVector[i]
        // For time 2.5 between x 2 and 4, the fraction is (2.5 - 2) / (4 - 2) = 0.25.
        var fraction = ((time - xLeft) / (x - xLeft))
        return mix(fraction, yLeft, yRight)
    }

    fun setPoints(input: Array<Point2>) {
        xVector = ArrayList()
        yVector = ArrayList()
        for (point in input) {
            xVector.add(point.x)
            yVector.add(point.y)
        }
        index = xVector.size / 2
    }
}
