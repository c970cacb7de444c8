/*
 * A Vessel whose started motion follows mode 5 and whose touch plays a fixed sound.
 */
package app.vessel

import app.vessel.Vessel.VesselCompanion.VesselInfo
import ocean.OceanLandscape2

class WarShip(life: OceanLandscape2, symbolName: String, info: VesselInfo) :
    Vessel(life, symbolName, info) {

    init {
        motionMode = 5
        soundName = "yolib/duck-08"
    }
}
