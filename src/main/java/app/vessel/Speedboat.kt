/*
 * Sets up a speedboat's wave bobbing, damped for larger hulls, and once it is on stage attaches a
 * VesselSplash particle timeline whose size and wind follow the vessel info.
 */
package app.vessel

import ocean.OceanLandscape2
import ocean.VesselSplash
import random.RandomSource

class Speedboat(life: OceanLandscape2, symbolName: String, info: Vessel.VesselCompanion.VesselInfo) : Vessel(life, symbolName, info) {

    init {
        motionMode = 2
        this.soundName = "yolib/duck-08"
        // The factor never drops below 1, so scaleFactor 20 gives factor 2 and quarter amplitudes,
        // while anything up to 10 keeps full amplitude.
        val factor = Math.max(info.scaleFactor / 10f, 1f)
        val bobbingFactor = factor * factor
        this.bobAmplitude = 0.3f / bobbingFactor
        this.rotationAmplitude = 0.65f / bobbingFactor
        this.waveFrequency = 0.005f / factor
        this.waveFrequency *= (1f + 0.1f * (RandomSource.nextFloat() - 0.5f))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        life.thread.post {
            val timeline = VesselSplash(this@Speedboat)
            this.addChild(timeline)
            this.timeline = timeline
            timeline.particles.scale = 0.75f;
            timeline.particles.setAngles(-80f, 10f)
            timeline.sizeScale = info.scaleFactor / 15f
            timeline.particles.wind = info.size / (timeline.sizeScale * 240f)
            // The width is divided by scale because the child is placed in this container's
            // unscaled local coordinates.
            timeline.x = -this.width / this.scale * 0.45f;
            timeline.y = 0f
        }
    }
}
