/*
 * Wraps one display object so a TreeGroup can swing and tint it. Rotation goes to the wrapped
 * object itself, while colour transforms go to its "body_mc" child, or to the object when that
 * child is absent, and to an optional "snow_mc" child.
 */
package landscape5

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class SwayNode(dob: DisplayObject) {
    private val target: DisplayObject = dob
    private var snow: DisplayObject? = null
    private val body: DisplayObject
    /**
     * Sway phase in radians; TreeGroup advances it and rotates by its sine.
     */
    @JvmField
    var angle: Float = 0f

    init {
        var bodyMc: DisplayObject? = null
        if (target is DisplayObjectContainer) {
            bodyMc = target.getChildByNameOrNull ("body_mc")
            snow = target.getChildByNameOrNull ("snow_mc")
        }
        this.body = bodyMc ?: target
    }

    fun rotate(v: Float) {
        target.rotation = v
    }

    fun applyTransforms(t1: FloatArray, t2: FloatArray) {
        DisplayUtil.setColorTransform3(this.body, t1)
        this.snow?.let { DisplayUtil.setColorTransform3(it, t2) }
    }
}
