/*
 * Mutable three-component float vector. add, normalize, scale and the setters change this
 * instance, while copy and subtract return new vectors and leave this one untouched.
 */
package app.bird

class Vec3(x: Float = 0f, y: Float = 0f, z: Float = 0f) {
    @JvmField var x: Float
    @JvmField var y: Float
    @JvmField var z: Float

    init {
        this.x = x
        this.y = y
        this.z = z
    }

    fun add(vec: Vec3) {
        x += vec.x
        y += vec.y
        z += vec.z
    }

    fun copy(): Vec3 {
        return Vec3(x, y, z)
    }

    fun dot(vec: Vec3): Float {
        return x * vec.x + y * vec.y + z * vec.z
    }

    fun length(): Float {
        return Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
    }

    /**
     * Skips the square root, so it suits comparing lengths.
     */
    fun lengthSquared(): Float {
        return x * x + y * y + z * z
    }

    fun getX(): Float {
        return x
    }

    fun getY(): Float {
        return y
    }

    fun getZ(): Float {
        return z
    }

    /**
     * Divides by the Euclidean length; a zero vector has length 0, so every component becomes NaN.
     */
    fun normalize() {
        val length = length()
        x /= length
        y /= length
        z /= length
    }

    fun scale(s: Float) {
        x *= s
        y *= s
        z *= s
    }

    fun setX(x: Float) {
        this.x = x
    }

    fun setY(y: Float) {
        this.y = y
    }

    fun setZ(z: Float) {
        this.z = z
    }

    /**
     * Returns this minus vec as a new vector.
     */
    fun subtract(vec: Vec3): Vec3 {
        return Vec3(x - vec.x, y - vec.y, z - vec.z)
    }

    override fun toString(): String {
        return "x=" + x + ", y=" + y + ", z=" + z;
    }
}
