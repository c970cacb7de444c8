/*
 * A street location bound to its Disposable area's street. A man arriving runs StopWalkScript;
 * entering removes the point from the area's free list and exiting puts it back in sorted order.
 */
package app.config.flags

import app.man.script.Man
import app.man.script.ManScript
import app.script.MotionTween
import app.street.StreetLocation

class StopPoint(val area: Disposable) : StreetLocation() {
    init {
        road = area.street
    }
    override fun createActionFor(man: Man): MotionTween {
        return object: ManScript(man) {
            override fun onStart() {
                runSubScript(StopWalkScript(area, man))
            }
        }
    }

    override fun onEnter() {
        area.removeLocation(this)
    }

    override fun onExit() {
        area.addLocation(this)
    }
}
