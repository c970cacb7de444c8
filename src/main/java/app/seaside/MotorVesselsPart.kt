package app.seaside

import app.sound.SoundManager
import app.sound.SoundPoolFactory
import landscape2.LandscapePart

/**
 * The motor vessels on the sea, one for each channel, and the sound pool their horns play
 * through.
 */
class MotorVesselsPart : LandscapePart() {

    val sea: Sea
        get() = parent as Sea

    private var pool: SoundManager? = null

    /** Sound pool of the vessels' horns, made on first use from the landscape's sound service. */
    val soundPool: SoundManager
        get() {
            var p = pool
            if (p == null) {
                p = SoundPoolFactory.createPool(context2.soundManager)
                pool = p
            }
            return p
        }

    init {
        for (i in Sea.channelSpecs.indices) {
            addChild(MotorVessel(i))
        }
    }

    override fun onAttachSetup() {
        for (child in children) {
            (child as MotorVessel).placeBoat(random = true)
        }
    }

    /**
     * Called when a vessel's run has finished: its horn is a one-shot in the pool,
     * so there is nothing left to silence, and the vessel starts a new run from the edge.
     */
    fun stopSound(vessel: MotorVessel) {
        vessel.placeBoat()
    }

    override fun onDetach() {
        pool?.dispose()
        pool = null
    }
}
