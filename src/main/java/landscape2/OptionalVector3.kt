/*
 * Three-part offset in which NaN marks a component as unset; every field starts as NaN, and the
 * factories fill only the components they are given.
 */
package landscape2

class OptionalVector3 {
    var offsetX: Float = Float.NaN
    var offsetY: Float = Float.NaN
    var offsetZ: Float = Float.NaN
    private var depth: Float = Float.NaN

    companion object Factory {
        /**
         * createXZ(1f, 2f) leaves offsetY as NaN, so callers can tell that Y was not given.
         */
        fun createXZ(x: Float, z: Float) : OptionalVector3 {
            val result = OptionalVector3()
            result.offsetX = x
            result.offsetZ = z
            return result
        }

        fun createXYZ(x: Float, y: Float, z: Float) : OptionalVector3 {
            val result = OptionalVector3()
            result.offsetX = x
            result.offsetY = y
            result.offsetZ = z
            return result
        }
    }
}
