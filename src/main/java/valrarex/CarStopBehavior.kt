/*
 * Sends a car on trips with random stops. onStart subscribes to the car's state changes and
 * eventDispatcher, may give it a stop point, and starts it. Any event on that dispatcher, such as
 * poiStop, arms a wait drawn from WAIT_RANGE; doTick counts it down, then sets the next stop,
 * possibly null, and restarts the car. The behavior finishes when the car leaves state 2, and
 * doFinish removes both listeners.
 */
package valrarex

import app.core.Size
import app.landscape3.ActorStateChange
import app.street.StreetLocation
import kotlin.random.Random
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent

class CarStopBehavior(car: CarActor) : CarBehavior(car) {
    /**
     * -1 means idle. Starting idle keeps the stop chosen in onStart until the car has waited at a stop.
     */
    private var waitTimer = -1f

    override fun onStart() {
        getCar().changeEvent.addListener(stateListener)
        getCar().eventDispatcher.listen(waitCallback)
        val stop = chooseStopPoint()
        if (stop != null) {
            getCar().setStopPoint(stop)
        }
        getCar().start()
    }

    override fun doFinish() {
        getCar().changeEvent.removeListener(stateListener)
        getCar().eventDispatcher.unlisten(waitCallback)
    }

    override fun doTick(t: Long) {
        val timer = waitTimer
        if (timer == -1f) return
        waitTimer -= t
        if (waitTimer < 0f) {
            waitTimer = -1f
            pickNextStop()
        }
    }

    private val stateListener = object : ObjectEventListener<Any> {
        override fun onEvent(value: Any) {
            if ((value as ActorStateChange).oldState == 2) {
                finish()
            }
        }
    }

    private val waitCallback = { _: Any? ->
        waitTimer = WAIT_RANGE.random()
    }

    private fun pickNextStop() {
        val stopPoi = chooseStopPoint()
        getCar().setStopPoint(stopPoi)
        getCar().start()
    }

    private fun chooseStopPoint(): StreetLocation? {
        // Returns null on 80% of calls; otherwise a random stop of the current location, or null
        // when it has none.
        if (Random.nextFloat() < 0.8) return null
        val location = getCar().currentLocation ?: throw IllegalStateException("Required value was null.")
        val stops = location.stops ?: return null
        return stops[(Random.nextFloat()*stops.size).toInt()] as StreetLocation
    }

    companion object {
        private val WAIT_RANGE = Size(2000f, 10000f)
    }
}
