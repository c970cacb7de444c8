/*
 * Splash particles for a vessel, built on the vessel life's renderer, with a base speed of 100 and
 * a wind of 1. The system is started in the constructor, so it emits as soon as it is drawn, and
 * sizeScale rescales the speed.
 */
package ocean

import app.vessel.Vessel
import common.ShaderDefines
import gl.particles.ParticleSystem

class VesselSplash(private val vessel: Vessel) : ParticleActor(vessel) {
    var sizeScale = 1f
        get() = field
        set(value) {
            field = value
            // For example, a sizeScale of 0.5 gives a speed of 100*0.5 = 50.
            particles.speed = baseSize * value
        }
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        val renderer = vessel.life.getRenderer2()
        baseSize = 100f
        baseRate = 1f

        // Built directly in the constructor, unlike AnimalSplash, which builds its system on the
        // GL thread.
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.ParticlePass.UPDATE, "shaders/particles/update.glsl", ShaderDefines.defaults())
        particles.loadShader(ParticleSystem.ParticlePass.RENDER, "shaders/particles/render.glsl", ShaderDefines.defaults())
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.textureSize = 16
        particles.speed = baseSize
        particles.wind = baseRate
        particles.gravity = 1.2f
        particles.divisor = 2

        // start always
        particles.start()
    }
}
