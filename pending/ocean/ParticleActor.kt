package ocean

import android.opengl.GLES20
import app.core.Clock
import gl.particles.GlUtils
import gl.particles.ParticleSystem
import landscape.LandscapeContext
import rs.lib.mp.pixi.GlDrawable
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Base for actors that draw a ParticleSystem. Subclasses must assign particles before the first
 * render or stage removal, or the lateinit access throws.
 */
abstract class ParticleActor(private val actor: LandscapeActor) : GlDrawable() {
    override fun doInit() {

    }

    override fun doRender(transform: FloatArray) {
        var deltaTime = time - lastTime
        lastTime = time
        // Until the system has rendered once, the step is forced to zero, so the first update does
        // not jump by the time that built up before it.
        if (!particles.rendered) {
            deltaTime = 0f
        }
        GlUtils
        // Stencil and scissor are turned off for the update and turned back on only if they were
        // on before. Blend is left disabled.
        val stencilEnabled = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val scissorEnabled = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        particles.update(time, deltaTime)
        particles.transform = transform
        particles.colorTransform = actor.content.requestColorTransform()
        actor.context.renderLayer(particles.colorTransform, actor.worldZ)
        if (stencilEnabled) {
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
        }
        if (scissorEnabled) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        }
        // Drawing runs after stencil and scissor are restored, so clipping applies to the draw but
        // not to the update.
        particles.render()

    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    val isActive: Boolean
        get() = particles.started

    fun setTime(time: Float) {
        this.time = time
    }

    fun start() {
        particles.start()
    }

    private var time = 0f
    private var lastTime = 0f
    private var startTime = Clock.currentTimeMs()
    lateinit var particles: ParticleSystem
}
