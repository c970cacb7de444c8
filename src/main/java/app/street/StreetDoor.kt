/*
 * Door spawner bound to a street. createActionFor and getPathPoint wrap the man in a DoorScript
 * with a chosen exit depth, and onExit sends him along a pathfinder route to a random finish.
 */
package app.street

import interior.Door
import app.script.MotionTween
import valrarex.LaneBounds
import app.man.script.Man
import app.man.script.ManRouteScript

class StreetDoor(
    streetLife: StreetLife,
    door: Door,
    id: String,
    street: Street,
    walkPath: LaneBounds?
) : DoorSpawner(streetLife, door, id) {
    init {
        this.road = street
        this.walkPath = walkPath

        // The door's first coordinate sets x, and the depth z matches the street's near edge.
        x = door.enterScreenPoint.values[0]
        z = street.z1
    }

    override fun createActionFor(man: Man): MotionTween {
        // DoorScript.doStart checks this direction value when it logs that the door is busy.
        man.direction = 3
        val script = DoorScript(this, man)
        script.manScript.exitZ = man.worldZ
        return script
    }

    override fun getPathPoint(man: Man, wz: Float): MotionTween {
        man.setUmbrellaEnabled(false)
        val script = DoorScript(this, man)
        // A NaN depth falls back to a random z within the street's depth range.
        script.manScript.exitZ = if (wz.isNaN()) (road as Street).getZ() else wz
        return script
    }

    override fun onExit(man: Man) {
        val menController = man.streetLife.menController
        val exitPoint = menController.randomiseRouteFinish(man, this)
        val pathFinder = menController.pathFinder
        val route = pathFinder.findRoute(this, exitPoint)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }
}
