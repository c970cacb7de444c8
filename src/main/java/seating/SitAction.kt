/*
 * A spawn point placed at the seat's x and the bench's z on the street. Reaching it, through the
 * created action or through onEnter, calls the bench's sitDown for that seat.
 */
package seating

import rs.lib.mp.task.Task2
import app.man.script.Man
import app.street.SpawnSource
import app.street.Street
import app.script.MotionTween
import app.script.CallbackScript

class SitAction(street: Street, val seat: Seat): SpawnSource() {
    init {
        this.road = street
        this.x = seat.positionX
        z = seat.bench.worldZ
    }

    override fun createActionFor(man: Man): MotionTween {
        return CallbackScript(object: Task2() {
            override fun doStart() {
                seat.bench.sitDown(seat)
            }
        })
    }

    override fun onEnter(man: Man) {
        // Skips a second sit when this same man is already sitting here.
        if (seat.occupant == man && seat.sitting) return
        seat.bench.sitDown(seat)
    }
}
