/*
 * Splash particles for an ocean animal. Emission rate scales inversely with the animal's scale,
 * and both the rate and the particle size can be rescaled at run time. The particle system is
 * built on the GL thread, so it exists only after that block has run, and the setters need it.
 */
package ocean

import common.ShaderDefines
import gl.particles.ParticleSystem

class AnimalSplash(animal: Animal) : ParticleActor(animal) {
    private var sizeScale = 1f
        get() = field
    private var rateScale = 1f
        get() = field
    private var baseSize = 1f
    private var baseRate = 1f

    fun setRateScale(value: Float) {
        rateScale = value
        // Wind is the rate channel. For example, an animal scale of 2 gives a baseRate of 5, and
        // setRateScale(0.5) then gives a wind of 2.5.
        particles.wind = baseRate * value
    }

    fun setSizeScale(value: Float) {
        sizeScale = value
        // For example, a size scale of 0.4 gives a speed of 250*0.4 = 100.
        particles.speed = baseSize * sizeScale
    }

    init {
        val renderer = animal.oceanLife.getRenderer2()
        baseSize = 250f
        baseRate = 10f / animal.scale

        renderer.runOnGlThread {
            particles = ParticleSystem(renderer)
            particles.loadShader(ParticleSystem.ParticlePass.UPDATE, "shaders/particles/update.glsl", ShaderDefines.defaults())
            particles.loadShader(ParticleSystem.ParticlePass.RENDER, "shaders/particles/render.glsl", ShaderDefines.defaults())
            particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
            particles.textureSize = 16
            particles.speed = baseSize
            particles.wind = baseRate
            particles.gravity = 1.25f
            particles.lifetime = .3f
            particles.divisor = 2
        }
    }
}
