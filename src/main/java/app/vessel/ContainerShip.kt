/*
 * Tunes a container ship's motion: ships whose index is below 100 get tracked wave bobbing that
 * weakens as size grows, and the rest get a fixed motion mode without tracking. Each wind change
 * sets the horizontal speed to the base speed plus a wind term.
 */
package app.vessel

import math.MathUtils
import ocean.OceanLandscape2
import rs.lib.mp.event.DeltaEvent
import random.RandomSource

open class ContainerShip(life: OceanLandscape2, symbolName: String, info: Vessel.VesselCompanion.VesselInfo)
    : Vessel(life, symbolName, info) {

    init {
        if (info.index < 100) {
            motionMode = 3
            tracking = true
            // Example: scaleFactor 21 gives factor 1.5, so the amplitudes divide by 2.25; any
            // scaleFactor up to 14 keeps factor 1.
            val factor = MathUtils.clamp(info.scaleFactor / 14f, 1f, 1.6f)
            val bobbingFactor = factor * factor
            bobAmplitude = 0.2f / bobbingFactor
            rotationAmplitude = 0.7f / bobbingFactor
            waveFrequency = 0.003f / factor
            waveFrequency *= (1f + 0.1f * (RandomSource.nextFloat() - 0.5f))
        }
        else {
            motionMode = 4
            tracking = false
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()

        if (info.index >= 100) {

        }
    }

    override fun onContextDelta(e: DeltaEvent?) {
        val speed = context.windSpeed
        val times = 1.5000001f
        this.vx = baseSpeed + 3.6f * speed * times * 0.2f
    }
}
