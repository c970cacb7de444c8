package landscape.precipitation

import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Texture

/**
 * Base of the sheets of falling particles drawn from one [texture] over an area of [width] by
 * [height] centred on the sheet's origin. A change of density or size drops the particles
 * ([releaseParticles]), so the subclass scatters a new set on its next frame.
 */
abstract class ParticleSheet(val texture: Texture) : GlDrawable() {
    /** Share of the full particle count, 0..1. */
    var density = 1f
        set(value) {
            if (field == value) return
            field = value
            releaseParticles()
        }

    /** Wind speed in m/s; positive drifts the particles to the right. */
    var windSpeed = 0f

    /** Particles move only while the sheet plays. */
    var play = false

    var areaWidth = 0
        private set
    var areaHeight = 0
        private set

    fun setAreaSize(width: Int, height: Int) {
        if (areaWidth == width && areaHeight == height) return
        areaWidth = width
        areaHeight = height
        releaseParticles()
    }

    protected abstract fun releaseParticles()
}
