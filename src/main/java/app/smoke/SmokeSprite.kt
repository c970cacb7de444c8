/*
 * Derives each smoke parameter from the absolute current wind and from generatorScale through
 * linear maps, so every refresh reshapes puff life, fade, scale, spread and spawn spacing.
 * spawnRange gets equal bounds, giving a fixed spawn delay, and scaleRange spans 25 percent either
 * side of the median scale.
 */
package app.smoke

import app.core.Size
import math.MathUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion

class SmokeSprite(
    subTextures: Array<TextureRegion>,
    parent: DisplayObjectContainer? = null,
) : Smoke(subTextures, parent) {
    override fun updateSmokeParams() {
        val absWind = Math.abs(this.currentWind)
        val effectScale = MathUtil.map(this.generatorScale, -20f, 30f, 0.7f, 0.1f)
        // generatorScale affects only speedFactor.
        speedFactor = MathUtil.map(absWind, 1f, 20f, 1f, 0f) * effectScale
        lifeStartMs = MathUtil.map(absWind, 5f, 15f, 3000f, 200f).toLong()
        lifeMs = MathUtil.map(absWind, 5f, 15f, 3000f, 200f).toLong()
        puffRate = MathUtil.map(absWind, 5f, 15f, 0.05f, 0.4f)
        val medianScale = MathUtil.map(absWind, 1f, 15f, 0.1f, 0.15f)
        val sScale = medianScale / 100f * 25f
        scaleRange = Size(medianScale - sScale, medianScale + sScale)
        spread = MathUtil.map(absWind, 0f, 15f, 0.04f, 0.1f)
        sizeFactor = MathUtil.map(absWind, 1f, 15f, 0.9f, 4f)
        val range = MathUtil.map(absWind, 1f, 12f, 800f, 1f)
        spawnRange = Size(range, range)
    }
}
