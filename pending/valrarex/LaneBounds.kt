package valrarex

import app.street.StreetSegment
import app.street.StreetSlot

class LaneBounds : StreetSegment {

    /**
     * Stays uninitialized when null is passed, and reading it then throws.
     */
    lateinit var lanes: Array<StreetSlot>

    constructor(x0: Float, x1: Float, y: Float, z: Float, lanes: Array<StreetSlot>?) : super(x0, x1, y, z) {
        if (lanes != null) {
           this.lanes = lanes
        }
    }
}
