/*
 * One bench seat, which counts as occupied whenever an occupant is set.
 */
package seating

import app.man.script.Man

class Seat(val bench: Bench) {
    var positionX: Float = 0f
    var occupant: Man? = null
    var sitting: Boolean = false

    fun isOccupied() = occupant != null
}
