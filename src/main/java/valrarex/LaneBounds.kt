/*
 * A Street with lanes of StreetSlot; a null array leaves lanes unset, so reading it throws.
 */
package valrarex

import app.street.Street
import app.street.StreetSlot

class LaneBounds : Street {

    lateinit var lanes: Array<StreetSlot>

    constructor(x0: Float, x1: Float, y: Float, z: Float, lanes: Array<StreetSlot>?) : super(x0, x1, y, z) {
        if (lanes != null) {
           this.lanes = lanes
        }
    }
}
