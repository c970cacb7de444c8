/*
 * Marks a point on a street or avenue where men can spawn or act; subclasses supply the action and
 * the enter and exit hooks. A street position comes from the anchor or x, and any other road uses
 * z.
 */
package app.street

import app.man.script.Man
import app.script.MotionTween

open class StreetLocation {

    @JvmField
    var locationId: String? = null
    @JvmField
    var road: StreetBase? = null
    var gate: StreetSlot? = null
    @JvmField
    var direction: Int = 0
    var reserved = false
    var anchor = -1
    @JvmField
    var x = Float.NaN
    @JvmField
    var y = Float.NaN
    @JvmField
    var z = Float.NaN
    var ratio = Float.NaN
        private set

    open fun createActionFor(man: Man): MotionTween? {
        return null
    }

    open fun onEnter() {

    }

    open fun onExit() {

    }

    /**
     * On a Street, anchor 1 gives the street's x1, 2 gives x2 and any other value gives the
     * location's own x. Any other road, or none, gives z.
     */
    val position: Float
        get() {
            if (road is Street) {
                return if (anchor == 1) {
                    (road as Street).x1
                } else if (anchor == 2) {
                    (road as Street).x2
                } else {
                    x
                }
            }
            return z
        }

    /**
     * Returns an empty string when the road is neither a Street nor an Avenue, including null.
     */
    override fun toString(): String {
        var s = ""
        if (road is Street) {
            s += "street, id=${(road as Street).id}"
            s += ", x=$x, anchor=$anchor, direction=$direction"
        } else if (road is Avenue) {
            s += "avenue, id=${(road as Avenue).id}"
            s += ", z=$z, anchor=$anchor, direction=$direction"
        }
        return s
    }

    companion object {
    }
}
