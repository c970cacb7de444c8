/*
 * Standalone splash effect tied to any landscape actor, built right away on the given renderer.
 * Its base size and rate are both 1, so the speed and wind start at 1 and the setters just
 * multiply 1 by the scale given.
 */
package ocean

import common.ShaderDefines
import gl.particles.ParticleSystem
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SplashSprite(renderer: MpPixiRenderer,sprite: LandscapeActor): ParticleActor(sprite) {
    private var sizeScale = 1f
    private var rateScale = 1f
    private var baseSize = 1f
    private var baseRate = 1f

    init {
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

    fun setRateScale(value: Float) {
        rateScale = value
        // With baseRate 1, the wind equals the value given. For example, 3 gives a wind of 3.
        particles.wind = baseRate * value
    }

    fun setSizeScale(value: Float) {
        sizeScale = value
        // With baseSize 1, the speed equals the scale given.
        particles.speed = baseSize * sizeScale
    }

}
