/*
 * Gives a yacht light bobbing and steers it by the wind: when the wind is not negligible, its sign
 * picks the direction and its size boosts the speed. When wind blows, offscreen placement sets
 * screenX to 0 or the view width and shifts worldX half a width outward; otherwise the base
 * placement applies.
 */
package app.vessel

import app.water.WaterLayer
import landscape.LandscapeContext
import math.MathUtils
import ocean.OceanLandscape2
import rs.lib.mp.event.DeltaEvent
import random.RandomSource

class Yacht(life: OceanLandscape2, symbolName: String, info: Vessel.VesselCompanion.VesselInfo) : Vessel(life, symbolName, info) {

    init {
        motionMode = 3
        soundName = "yolib/duck-08"
        val factor = MathUtils.clamp(info.scaleFactor / 14f, 1f, 1.6f)
        val bobbingFactor = factor * factor
        bobAmplitude = 0.05f / bobbingFactor
        rotationAmplitude = 0.6f / bobbingFactor
        waveFrequency = 0.003f / factor
        waveFrequency *= (1f + 0.1f * (RandomSource.nextFloat() - 0.5f))
    }

    private fun updateDirection() {
        val speed = context.windSpeed
        val absSpeed = Math.abs(speed)
        if (absSpeed > 1E-6f) {
            direction = if (speed < 0) 1 else 2
            // Example: wind 5 gives 5*5*0.02+1 = 1.5 times the base speed; below 1e-6, direction
            // and speed stay unchanged.
            vx = Math.abs(baseSpeed) * (absSpeed * absSpeed * 0.02f + 1f) * directionSign
        }
    }

    override fun placeAt(mode: Vessel.VesselCompanion.VesselPlacement ) {
        val windSpeed = context.windSpeed
        val absWindSpeed = Math.abs(windSpeed)
        // && binds before ||, so the base placement runs for modes that are not offscreen or when
        // the wind is calm.
        if ( mode != Vessel.VesselCompanion.VesselPlacement.OFFSCREEN_INSTANT
            && mode != Vessel.VesselCompanion.VesselPlacement.OFFSCREEN_DELAYED || absWindSpeed <= 1E-6f) {
            super.placeAt( mode )
        }
        else {
            direction = if (windSpeed < 0) 1 else 2
            if (direction == 2) {
                screenX = 0f
                worldX -= width / 2
            }
            else {
                screenX = landscapeView.viewWidth()
                worldX += width / 2
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.updateDirection()
    }

    override fun onContextDelta(e: DeltaEvent?) {
        this.updateDirection()
    }

    companion object {

        /**
         * Example: a ratio of 0.5 gives a divisor of 2.5, so speed 10 becomes 4; a ratio of 0
         * leaves the speed unchanged.
         */
        fun dampenBySpeed(context: LandscapeContext, baseSpeed: Float): Float {
            val factor = 3f
            val windSpeed = context.windSpeed
            val water = 1f + factor * WaterLayer.ratio( Math.abs(windSpeed))
            return baseSpeed / water
        }
    }
}
