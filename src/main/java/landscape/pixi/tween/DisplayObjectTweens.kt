/*
 * Makes tweens that animate a DisplayObject's alpha, x or y. Each wraps a PropertyAccessor that
 * names the property and reads or writes the field on the object directly; alpha yields a
 * FloatTween, x and y a PropertyTween.
 */
package landscape.pixi.tween

import animator.FloatTween
import animator.PropertyAccessor
import animator.PropertyTween
import rs.lib.mp.pixi.DisplayObject

object DisplayObjectTweens {
    @JvmStatic
    fun alphaTween(dob: DisplayObject): FloatTween {
        // The accessor gets the object passed to it on each call, not the captured dob.
        return FloatTween.create(dob, object : PropertyAccessor<DisplayObject, Float>("alpha") {
            override fun get(ob: DisplayObject): Float {
                return ob.alpha
            }

            override fun set(ob: DisplayObject, alpha: Float) {
                ob.alpha = alpha
            }
        })
    }

    @JvmStatic
    fun xTween(dob: DisplayObject): PropertyTween {
        return PropertyTween.create(dob, object : PropertyAccessor<DisplayObject, Float>("x") {
            override fun get(ob: DisplayObject): Float {
                return ob.x
            }

            override fun set(ob: DisplayObject, x: Float) {
                ob.x = x
            }
        })
    }

    @JvmStatic
    fun yTween(dob: DisplayObject): PropertyTween {
        return PropertyTween.create(dob, object : PropertyAccessor<DisplayObject, Float>("y") {
            override fun get(ob: DisplayObject): Float {
                return ob.y
            }

            override fun set(ob: DisplayObject, y: Float) {
                ob.y = y
            }
        })
    }
}
