/*
 * Uses fixed parameters set once after the base constructor; updateSmokeParams is empty, so
 * refreshes keep these values, though refresh still recomputes spawnCount.
 */
package app.smoke

import app.core.DebugFlags
import app.core.Size
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion

class ThickSmoke(
    puffSubTextures: Array<TextureRegion>,
    parent: DisplayObjectContainer?,
) : Smoke(puffSubTextures, parent) {
    init {
        speedFactor = 0.8f
        spawnRange = Size(30f, 54f)
        lifeStartMs = 200L
        lifeMs = 200L
        puffRate = 0.65f
        val medianScale = 0.45f
        val scaleSpread = medianScale / 100f * 60f
        // A median of 0.45 with a 60 percent spread gives scales from 0.18 to 0.72.
        scaleRange = Size(medianScale - scaleSpread, scaleSpread + medianScale)
        spread = 0.9f
        accelY = -120f
        sizeFactor = 12f
        windCoef = 2f
        randomRotation = false
        ticker.setDelay((40f * DebugFlags.scale).toLong())
    }

    override fun updateSmokeParams() {
    }
}
