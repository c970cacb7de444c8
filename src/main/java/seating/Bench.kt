/*
 * Models a decor bench that gives out one or two seats to men and tracks who occupies each seat.
 * chooseSeat or occupySeat records the occupant, hooks the man's onDisposed event and places the
 * seat within screenXRange. sitDown then runs a SitScript on that occupant, and freeSeat undoes
 * the occupation. Availability combines the disposed flag with an optional weather check.
 */
package seating

import app.core.Log2
import app.core.Size
import app.landscape.widgets.DecorSprite
import app.man.script.Man
import random.RandomSource
import java.util.ArrayList
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent

open class Bench(name: String, scale: Float, count: Int): DecorSprite(name, scale) {

    interface SeatListener {
        fun onSeated(seat: Seat, man: Man)
    }

    /**
     * Called by SitScript.onFinish when a sit ends without being cancelled, before the seat is
     * freed.
     */
    var listener: SeatListener? = null

    var worldZ: Float = 0f

    var worldX: Float = 0f

    /**
     * Must be assigned before occupySeat runs on a one- or two-seat bench, because reading an
     * unset lateinit property throws.
     */
    lateinit var screenXRange: Size

    var seatFraction = .5f


    val seats = ArrayList<Seat>(count)

    val seatCount: Int
        get() = seats.size

    /**
     * A feels-like temperature below this value makes the weather unsuitable; exactly -15 still
     * passes.
     */
    private var minTemperature = -15f

    var weatherCheck = true

    init {
        for (i in 0 until count) {
            seats.add(i, Seat(this))
        }
    }

    private fun countOccupied(): Int {
        var count = 0
        val n = seats.size
        for (i in 0 until n) {
            if (seats[i].isOccupied()) count++
        }
        return count
    }

    private fun searchSeatOf(man: Man): Seat? {
        for (seat in seats) {
            if (seat.occupant == man) return seat
        }
        return null
    }

    private fun isWeatherSuitable(): Boolean {
        val t = context.weatherModel
        val temperature = t.feelsLikeTemperature.safeValue
        val p = t.sky.precipitation

        return !p.isRain() && !p.isHail() && temperature >= minTemperature
    }

    /**
     * Frees each occupied seat first, so each man's onDisposed hook is removed, and then empties
     * the list.
     */
    override fun onDispose() {
        val n = seats.size
        for (i in 0 until n) {
            val seat = seats[i]
            if (seat.isOccupied()) {
                freeSeat(seat)
            }
        }
        seats.clear()
    }

    fun sitDown(seat: Seat) {
        val script = SitScript(this, seat)
        // The seat must already have an occupant set by occupySeat, because SitScript's
        // constructor also requires one.
        val man = seat.occupant ?: throw IllegalStateException("Required value was null.")
        man.runScript(script)
    }

    fun hasFreeSeat(): Boolean {
        val occupied = countOccupied()
        // A bench with zero seats reports no free seat, since 0 equals 0 occupied.
        return seats.size != occupied
    }

    fun isAvailable(): Boolean {
        if (disposed) {
            return false
        }
        // When weatherCheck is false, a bench that is not disposed is available in any weather.
        if (weatherCheck && !isWeatherSuitable()) {
            return false
        }
        return true
    }

    // Releases the seat of a man that gets disposed while sitting
    private val manListener = object: ObjectEventListener<Any> {
        private fun onActorEvent(value: ActorEvent) {
            val man = value.actor as Man
            // Throws if the disposed man holds no seat on this bench.
            val seat = searchSeatOf(man) ?: throw IllegalStateException("seat not found for man")
            freeSeat(seat)
        }

        override fun onEvent(e: Any) {
            onActorEvent(e as ActorEvent)
        }
    }

    fun freeSeat(seat: Seat) {
        // Freeing an empty seat throws. Removing the listener keeps a later disposal of this man
        // from touching the seat.
        val man = seat.occupant ?: throw IllegalStateException("Required value was null.")
        man.onDisposed.remove(manListener)
        seat.sitting = false
        seat.occupant = null
    }


    fun chooseSeat(man: Man): Seat? {
        if (disposed) {
            return null
        }
        // Only benches with one or two seats are handled; any other count is reported and yields
        // null.
        if (seats.size == 1) {
            return occupySeat(man, 0)
        }
        if (seats.size == 2) {
            val occupiedCount = countOccupied()
            if (occupiedCount == 0) {
                val index = when (RandomSource.shared.nextFloat() < .5) {
                    true -> 0
                    else -> 1
                }
                return occupySeat(man, index)
            } else {
                // If one seat is taken, the man gets the other: seat 0 taken gives index 1, and
                // seat 1 taken gives index 0. If both are taken this picks index 0, which
                // occupySeat rejects with null.
                val index = when (seats[0].isOccupied()) {
                    true -> 1
                    else -> 0
                }
                return occupySeat(man, index)
            }
        }
        Log2.report("Unexpected seat count, value=" + seats.size)
        return null
    }

    fun occupySeat(man: Man, index: Int): Seat? {
        val seat = seats[index]
        // Returns null instead of replacing an existing occupant.
        if (seat.isOccupied()) {
            return null
        }
        seat.occupant = man
        man.onDisposed.add(manListener)
        // A single seat goes to the centre of screenXRange; with two seats, index 0 goes to min
        // and index 1 to max. Any other count leaves positionX unchanged.
        if (seats.size == 1) {
            seat.positionX = screenXRange.getCenter()
        }
        if (seats.size == 2) {
            if (index == 0) {
                seat.positionX = screenXRange.min
            } else {
                seat.positionX = screenXRange.max
            }
        }
        return seat
    }
}
