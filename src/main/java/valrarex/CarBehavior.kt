/*
 * Base for scripts that drive a CarActor, returned by getCar.
 */
package valrarex

import rs.lib.mp.gl.actor.Actor2dScript

abstract class CarBehavior(car: CarActor) : Actor2dScript(car) {
    private val car: CarActor = actor as CarActor

    fun getCar(): CarActor {
        return car
    }

}
