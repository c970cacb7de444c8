/*
 * Keeps street traffic near a count that depends on the hour. Cars registered through addCar and
 * removeCar report the current count to a RandomDelayTimer. The timer spawns a forward car each
 * time it fires and is then reconfigured from the hourly target. update() must be called to fill
 * missing cars, arm the timer and subscribe to moment changes, and dispose() undoes the
 * subscription and stops the timer. Street cars run a separate loop: a finishing one spawns the
 * next. factory is lateinit and must be set before any spawn.
 */
package app.street

import app.landscape3.ActorStateChange
import interpolation.IntInterpolator
import interpolation.Point2
import landscape.LandscapeDelta
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DataEvent
import rs.lib.mp.gl.actor.ActorEvent
import valrarex.CarActor
import valrarex.CarStopBehavior
import valrarex.LaneBounds
import valrarex.StreetCarActor

class StreetCarManager(private val host: StreetLife) {
    private val cars = java.util.ArrayList<CarActor>()
    private val spawnTimer: RandomDelayTimer
    /**
     * Each time the timer fires, one car is spawned in the forward direction and the timer is
     * reconfigured for the next interval.
     */
    private val timerListener = ObjectEventListener<Any?> { spawnCar(true)
        refreshTimer() }
    private val carFinishedListener = ObjectEventListener<ActorEvent> { value ->
        if ((value as ActorStateChange).oldState == 2) {
            spawnStreetCar(true)
        }
    }
    private val momentListener = ObjectEventListener<DataEvent> { value ->
        val delta = value.data as LandscapeDelta
        // correct traffic density when the moment changes
        val moment = delta.momentDelta?.moment

        if (moment == true) refreshTimer()
    }

    lateinit var factory: VehicleFactory

    init {
        spawnTimer = RandomDelayTimer(host.context.renderer.frameTimer)
        spawnTimer.finishedEvent.add(timerListener)
    }

    fun addCar(car: CarActor) {
        cars.add(car)
        updateTimer()
    }

    fun removeCar(car: CarActor) {
        val carIndex = cars.indexOf(car)
        // The car must be registered, since indexOf returns -1 for an unknown car and removeAt(-1)
        // throws.
        cars.removeAt(carIndex)
        updateTimer()
    }

    fun dispose() {
        val landscapeDelta = host.context.changeEvent
        landscapeDelta.remove(momentListener)
        spawnTimer.finishedEvent.remove(timerListener)
        spawnTimer.cancelDelay()
    }

    /**
     * The car built here is not added to the list by this method, so the timer count changes only
     * through addCar.
     */
    fun spawnCar(forward: Boolean) {
        val car = createCarFromFactory()
        startCar(forward, car)
    }

    fun startCar(forward: Boolean, car: CarActor) {
        car.randomiseLocation(forward)
        car.runScript(CarStopBehavior(car))
    }

    fun update() {
        spawnMissingCars()
        refreshTimer()
        val landscapeDelta = host.context.changeEvent
        landscapeDelta.add(momentListener)
    }

    private fun createCarFromFactory(): CarActor = factory.createCar()

    private fun getTargetCarCount(): Int {
        if (!StreetLife.trafficUpdatesEnabled) return 0
        val hour = host.context.moment.localRealHour
        return COUNT_BY_HOUR.valueAt(hour) as Int
    }

    private fun updateTimer() {
        spawnTimer.setCurrentCount(cars.size)
    }

    private fun spawnMissingCars() {
        // The fill runs only while the timer has no fixed delay, which the timer reports as -1.
        if (spawnTimer.fixedDelay != -1L) return
        val targetCount = getTargetCarCount()
        val newCars = ArrayList<CarActor>()
        // For example, at hour 19 the table gives 5. With 2 registered cars, 3 cars are created. A
        // negative difference skips the loop.
        val missing = targetCount - cars.size
        for (i in 0 until missing) {
            val car = createCarFromFactory()
            car.randomiseLocation(false)
            newCars.add(car)
        }
        val n = newCars.size
        // All missing cars are created and placed first, then started together in a second pass.
        for (i in 0 until n) {
            newCars[i].start()
        }
        val landscapeDelta = host.context
        // A street car is added only on notable date 4 and only when the context is visible.
        if (landscapeDelta.momentModel.day.isNotableDate(4) && landscapeDelta.isVisible()) {
            spawnStreetCar(false)
        }
    }

    private fun refreshTimer() {
        if (!StreetLife.trafficUpdatesEnabled) return
        val g = getTargetCarCount()
        // The base delay is reset to 15000 each time, before the target count is set and the timer
        // is ticked.
        spawnTimer.setBaseDelay(15000f)
        spawnTimer.setTargetCount(g)
        spawnTimer.tick()
    }

    /**
     * Create street car and run car start script.
     */
    private fun spawnStreetCar(forward: Boolean) {
        val car = StreetCarActor(host)
        car.initialize()
        var destination = car.getTrack()
        val rand = RandomSource.Default
        // One time in four, the car's own track is replaced by a lane of the first car street.
        // With exactly two lanes, lane 1 is picked half of the time; any other lane count uses
        // lane 0.
        if (rand.nextDouble() < 0.25) {
            val track = host.streets[host.carStreetIndices[0]] as LaneBounds
            val variants = track.lanes
            val n = if (variants.size == 2 && !(rand.nextDouble() < 0.5)) 1 else 0
            destination = variants[n]
        }
        car.setTrack(forward, destination)
        car.onStateChange.add(carFinishedListener)
        car.runScript(CarStopBehavior(car))
    }

    companion object {
        /**
         * Maps the hour of day to a target car count, for example 0 to 1, 9 to 4 and 19 to 5, the
         * peak.
         */
        private val COUNT_BY_HOUR = IntInterpolator(arrayOf(
            Point2(0f, 1),
            Point2(7f, 2),
            Point2(9f, 4),
            Point2(11f, 3),
            Point2(19f, 5),
            Point2(21f, 4),
            Point2(22f, 3),
            Point2(23f, 2))
        )
    }
}
