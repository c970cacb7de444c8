/*
 * Base spawn location with an active flag that isActive mirrors. It has empty enter and exit hooks
 * and a path hook that returns null, all for subclasses to override.
 */
package app.street

import app.man.script.Man
import app.script.MotionTween

abstract class SpawnSource : StreetLocation() {
    open var active = false
    /**
     * isActive goes through active, so overrides such as the door toggle also apply here.
     */
    @set:JvmName("assignActive") var isActive: Boolean
        get() = active
        set(value) { active = value }

    open fun onExit(man: Man) {

    }

    open fun onEnter(man: Man) {

    }

    open fun getPathPoint(man: Man, progress: Float): MotionTween? {
        return null
    }
}
