package app.vessel

import app.vessel.Vessel.VesselCompanion.VesselInfo
import yo.nativeland.ocean.OceanLife

class WarShip(life: OceanLife, symbolName: String, info: VesselInfo) :
    Vessel(life, symbolName, info) {

    init {
        // Sinks over scaleFactor / 15 seconds once tapped.
        motionMode = 5
        soundName = "yolib/duck-08"
    }
}
