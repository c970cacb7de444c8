package rs.lib.mp.gl.core

import gl.particles.Vector2

/**
 * A vector of four floats (x, y, z, w), laid out in [data] as a shader's vec4 reads it; the
 * pairs xy and zw are readable and settable as 2-vectors.
 */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    /** x, y, z and w, in that order. */
    @JvmField
    val data = floatArrayOf(x, y, z, w)

    /** All four components set to [value]. */
    constructor(value: Float) : this(value, value, value, value)

    constructor() : this(0f)

    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }

    var y: Float
        get() = data[1]
        set(value) {
            data[1] = value
        }

    var z: Float
        get() = data[2]
        set(value) {
            data[2] = value
        }

    var w: Float
        get() = data[3]
        set(value) {
            data[3] = value
        }

    var xy: Vector2
        get() = Vector2(data[0], data[1])
        set(value) {
            data[0] = value.x
            data[1] = value.y
        }

    var zw: Vector2
        get() = Vector2(data[2], data[3])
        set(value) {
            data[2] = value.x
            data[3] = value.y
        }

    fun copy(): Vector4 = Vector4(data[0], data[1], data[2], data[3])

    /** The component-wise product, as a new vector. */
    fun mul(v: Vector4): Vector4 = Vector4(data[0] * v.data[0], data[1] * v.data[1], data[2] * v.data[2], data[3] * v.data[3])

    override fun equals(other: Any?): Boolean = other is Vector4 && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = "x:" + data[0] + " y:" + data[1] + " z:" + data[2] + " w:" + data[3]
}
