package display

import kotlin.math.PI

/**
 * A bone or slot transform of an armature: position, skew in radians and scale. The timeline
 * code reads the same six values as a to f (x, y, skewX, skewY, scaleX, scaleY).
 */
class Transform {
    var x = 0f
    var y = 0f
    var skewX = 0f
    var skewY = 0f
    var scaleX = 1f
    var scaleY = 1f

    var a: Float
        get() = x
        set(value) { x = value }

    var b: Float
        get() = y
        set(value) { y = value }

    var c: Float
        get() = skewX
        set(value) { skewX = value }

    var d: Float
        get() = skewY
        set(value) { skewY = value }

    var e: Float
        get() = scaleX
        set(value) { scaleX = value }

    var f: Float
        get() = scaleY
        set(value) { scaleY = value }

    /** Takes all six values of [t]. */
    fun copyFrom(t: Transform) {
        x = t.x
        y = t.y
        skewX = t.skewX
        skewY = t.skewY
        scaleX = t.scaleX
        scaleY = t.scaleY
    }

    /** Wraps both skew angles into -π..π, so a delta takes the short way round. */
    fun normalize() {
        skewX = wrapAngle(skewX)
        skewY = wrapAngle(skewY)
    }

    private fun wrapAngle(angle: Float): Float {
        val twoPi = (2 * PI).toFloat()
        var v = angle % twoPi
        if (v > PI) v -= twoPi
        if (v < -PI) v += twoPi
        return v
    }
}
