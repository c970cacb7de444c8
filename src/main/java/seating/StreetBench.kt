/*
 * A street bench whose seat listener, after a man's sit ends, finds a route from his current
 * street x to a SitAction for the same seat. It then runs that route on him. createSitAction
 * offers a SitAction for a newly chosen seat.
 */
package seating

import app.man.script.Man
import app.man.script.ManRouteScript
import app.street.Street
import app.street.StreetLife
import app.street.StreetLocation

class StreetBench(private val streetLife: StreetLife, private val street: Street, name: String, scale: Float, count: Int): Bench(name, scale, count) {
    init {
        listener = object : SeatListener {
            override fun onSeated(seat: Seat, man: Man) {
                walkManToSeat(seat, man)
            }
        }
    }

    /**
     * Returns null when chooseSeat gives no seat, for example when both seats are taken.
     */
    fun createSitAction(man: Man): SitAction? {
        val seat = chooseSeat(man) ?: return null
        val action = SitAction(street, seat)
        return action
    }

    private fun walkManToSeat(seat: Seat, man: Man) {
        val spawner = streetLife.menController
        man.worldY = 0f
        val action = SitAction(street, seat)
        val start = StreetLocation()
        start.road = street
        start.x = man.x
        start.z = street.getZ()
        val list = spawner.pathFinder.findRoute(start, action)
        // The seat's action is placed first in the list handed to ManRouteScript.
        list.add(0, action)
        man.runScript(ManRouteScript(man, list))
    }
}
