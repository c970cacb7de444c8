/*
 * Holds a landscape scale and a 2D pan. The copy constructor and copy() both go through assign,
 * which writes the source's pan components through values() and takes its scale without replacing
 * this object's pan reference.
 */
package yo.lib.mp.model.landscape

import gl.particles.Vector2

class LandscapeTransform() {
    @JvmField
  var scale: Float = 1f
  var pan: Vector2 = Vector2(0f, 0f)

    constructor(source: LandscapeTransform) : this() {
        assign(source)
    }

    fun assign(t: LandscapeTransform) {
        pan.values()[0] = t.pan.values()[0]
        pan.values()[1] = t.pan.values()[1]
        scale = t.scale
    }

    fun copy(): LandscapeTransform {
        return LandscapeTransform(this)
    }

    override fun toString(): String {
        return "scale=$scale, pan=${pan.values()[0]}, ${pan.values()[1]}"
    }
}
