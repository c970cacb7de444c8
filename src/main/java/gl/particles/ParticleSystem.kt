/*
 * Runs a particle simulation on the GPU, keeping per-particle state in the texels of two color
 * attachments of a square framebuffer and swapping them on each step. update draws a full-screen
 * quad with the INIT program until a frame has been rendered, and with the UPDATE program
 * afterwards, sampling the state written on the previous step. render then draws one instanced
 * quad per particle with the RENDER program, reading the state texture and an optional sprite
 * texture. The expected order is construction on the GL thread, loadShader for UPDATE and RENDER,
 * start, setting transform, and then update followed by render each frame.
 */
package gl.particles

import android.opengl.GLES20.*
import android.opengl.GLES30.glBindVertexArray
import android.opengl.GLES30.glDeleteVertexArrays
import android.opengl.GLES30.glDrawArraysInstanced
import android.opengl.GLES30.glGenVertexArrays
import android.opengl.GLES30.glIsVertexArray
import app.flags.AppBuildInfo
import color.ColorTransform
import app.core.DebugFlags
import app.core.Log2
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer

class ParticleSystem(private val renderer: MpPixiRenderer) {

    private var mTextureLoadTask: MpBitmapTextureLoadTask? = null
    var started = false
        private set
    var rendered = false
        private set
    lateinit var transform: FloatArray
    /**
     * Indexed by ParticlePass.value; all three programs must be linked before update or render
     * does anything.
     */
    private val shaders = arrayOfNulls<ShaderProgram?>(ParticlePass.NUM.value)
    var textureSize = 128
        set(value) {
            if (!isSupported) return
            // A size change restarts the simulation: the next update runs the INIT pass at the new
            // size.
            rendered = false
            field = value
            framebuffer.resize2(value, value)
        }
    private var blendMode = 0
    /**
     * Stored in radians; the default equals setAngles(0f, 180f).
     */
    private var angles = Vector2(0f, Math.PI.toFloat() / 2)
    private var quad = Quad()
    var colorTransform = ColorTransform.create()
    var opacity = 1f
    var lifetime = Float.POSITIVE_INFINITY
    var speed = 1f
    var wind = 1f
    var scale = 1f
    var gravity = 1f
    var divisor = 1
    /**
     * Initialised only when isSupported, which is why every method that touches it returns early
     * otherwise.
     */
    private lateinit var framebuffer: Framebuffer
    private var vertexBuffer = 0
    private var vertexArray = 0

    init {
        if (isSupported) {
            GlUtils.checkGlError("Particles.init")
            renderer.checkGlThread("Particles.init")
            framebuffer = Framebuffer(renderer, textureSize, textureSize)
            // These two equal-size slots are the read and write halves of the ping-pong.
            framebuffer.createColorAttachment(0, 4, 1, 1)
            framebuffer.createColorAttachment(1, 4, 1, 1)
            framebuffer.clear()
            framebuffer.checkValid()
            if (DebugFlags.isDebug) framebuffer.checkStatus("Particles.init")
            // Ends the binding that the Framebuffer constructor left in place.
            framebuffer.unbind()
            // Four vertices in triangle-strip order, each a position in -0.5..0.5 followed by a
            // texture coordinate.
            val vertices = floatArrayOf(
                -0.5f, -0.5f, 0f, 0f,
                -0.5f, 0.5f, 0f, 1f,
                0.5f, -0.5f, 1f, 0f,
                0.5f, 0.5f, 1f, 1f
            )
            val t = intArrayOf(0)
            glGenBuffers(1, t, 0)
            vertexBuffer = t[0]
            glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
            // 16 floats at 4 bytes each give 64 bytes.
            RsAndroidNative.glBufferDataF(GL_ARRAY_BUFFER, 16 * 4, vertices, GL_STATIC_DRAW)
            glBindBuffer(GL_ARRAY_BUFFER, 0)
            glGenVertexArrays(1, t, 0)
            vertexArray = t.get(0)
            glBindVertexArray(vertexArray)
            glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
            // A stride of 16 bytes is four floats per vertex; attribute 1 starts 8 bytes in, after
            // the two position floats.
            glVertexAttribPointer(0, 2, GlUtils.floatType, false, 16, 0)
            glVertexAttribPointer(1, 2, GlUtils.floatType, false, 16, 8)
            glBindBuffer(GL_ARRAY_BUFFER, 0)
            glBindVertexArray(0)
            if (!glIsVertexArray(vertexArray)) Log2.error("Wrong VAO id")
            if (!glIsBuffer(vertexBuffer)) Log2.error("Wrong VBO id")
        }
    }

    val particleCount: Int
        get() = textureSize * textureSize / divisor

    val areShadersReady: Boolean
        get() {
            val init = shaders[ParticlePass.INIT.value]
            val update = shaders[ParticlePass.UPDATE.value]
            val render = shaders[ParticlePass.RENDER.value]
            return init != null && update != null && render != null && init.isLinked && update.isLinked && render.isLinked
        }

    val isSupported: Boolean
        get() = if (AppBuildInfo.isDesktop) true else AppBuildInfo.isAndroid && AppBuildInfo.sdkVersion >= 18 && GlCapabilities.INSTANCE.isColorBufferHalfFloat

    fun dispose() {
        if (!isSupported) return
        shaders.forEach { renderer.shaderManager.release(it) }
        mTextureLoadTask?.dispose()
        framebuffer.release()
        quad.dispose()
        glDeleteVertexArrays(1, intArrayOf(vertexArray), 0)
        glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
        vertexArray = 0
        vertexBuffer = 0
    }

    fun getShader(type: ParticlePass) = shaders[type.value]

    fun render() {
        if (!isSupported) return
        if (!started) return
        if (!areShadersReady) return
        val shader = getShader(ParticlePass.RENDER) ?: throw IllegalStateException("Required value was null.")
        val sizeColor = Color4(textureSize.toFloat(), speed, gravity, 0f)
        shader.bind()
        shader.setUniformMatrix4("transform", transform, 1)
        shader.setUniformVec4("size", sizeColor.values, 1)
        // The first four colorTransform entries go to ct_mul, with alpha scaled by opacity;
        // entries 4..7 go to ct_add.
        shader.setUniformVec4("ct_mul", colorTransform.let { floatArrayOf(it[0], it[1], it[2], it[3] * opacity) }, 1)
        shader.setUniformVec4(
            "ct_add",
            colorTransform.let { floatArrayOf(it[4], it[5], it[6], it[7]) },
            1
        )
        // Unit 0 holds the current state texture, and unit 1 holds the loaded sprite texture if
        // its task has one.
        framebuffer.getAttachment(0)?.bind(0)
        mTextureLoadTask?.texture?.bind(1)
        // Values other than 0, 2 and 3 leave the current blend state unchanged.
        when (blendMode) {
            // alpha blending
            0 -> {
                glEnable(GL_BLEND)
                glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
            }

            // additive blending
            2 -> {
                glEnable(GL_BLEND)
                glBlendFunc(GL_ONE, GL_ONE)
            }

            // no blending
            3 -> {
                glDisable(GL_BLEND)
            }
        }
        glBindVertexArray(vertexArray)
        glEnableVertexAttribArray(0)
        glEnableVertexAttribArray(1)
        glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, 4, particleCount)
        glDisableVertexAttribArray(1)
        glBindVertexArray(0)
        glDisable(GL_BLEND)
        // From the next update on, the UPDATE program replaces INIT.
        rendered = true
    }

    fun setAngles(degreesX: Float, degreesY: Float) {
        angles.values[0] = Math.PI.toFloat() / 180.0f * degreesX
        // The vertical angle is halved: setAngles(90f, 180f) stores π/2 for both.
        angles.values[1] = Math.PI.toFloat() / 180.0f * degreesY * 0.5f
    }

    fun start() {
        started = true
    }

    fun update(time: Float, deltaTime: Float) {
        if (!isSupported) return
        if (!started) return
        if (!areShadersReady) return
        // Until the first render, each update reruns INIT.
        val shader = getShader(if (rendered) ParticlePass.UPDATE else ParticlePass.INIT) ?: return
        // An infinite lifetime never counts down.
        if (lifetime != Float.POSITIVE_INFINITY) lifetime -= deltaTime
        val sizeColor = Color4(textureSize.toFloat(), speed, gravity, wind)
        // The first component stays 1 while lifetime is above 0; for example, lifetime 2 with
        // steps of 0.5 turns it to 0 on the fourth update.
        val params1 = Color4(if (lifetime > 0) 1f else 0f, angles.values[0], angles.values[1], scale)
        val timeEx = Color4(time, deltaTime, 0f, 0f)
        // Swapping first makes slot 1 the state written on the last step, which is sampled below,
        // and slot 0 the new write target.
        framebuffer.swapAttachments(0, 1)
        framebuffer.attachAndBind(true)
        shader.bind()
        shader.setUniformVec4("size", sizeColor.values, 1)
        shader.setUniformVec4("params1", params1.values, 1)
        if (rendered) shader.setUniformVec4("time_ex", timeEx.values, 1)
        framebuffer.getAttachment(1)?.bind(0)
        glDisable(GL_BLEND)
        // Covers clip space from -1 to 1, which gives one fragment per state texel under the
        // viewport set by attachAndBind.
        quad.draw(-1f, -1f, 2f, 2f)
        framebuffer.unbind()
    }

    fun loadShader(type: ParticlePass, path: String, macros: Set<String>) {
        if (!isSupported) return
        val old = shaders[type.value]
        // The new program is acquired before the old one is released.
        shaders[type.value] = renderer.shaderManager.acquire(renderer, path, macros)
        renderer.shaderManager.release(old)
        // Loading UPDATE also rebuilds INIT from the same source with an extra INIT macro, and
        // clears rendered so the next update reinitialises state; the recursion stops because INIT
        // does not recurse.
        if (type === ParticlePass.UPDATE) {
            val collapseMacros = macros.toMutableSet()
            collapseMacros.add("INIT")
            loadShader(ParticlePass.INIT, path, collapseMacros)
            rendered = false
        }
    }

    fun loadTexture(path: String, index: Int) {
        if (!isSupported) return
        // Replaces the task reference; render binds its texture to unit 1 once one is available.
        mTextureLoadTask = renderer.textureManager.loadTextureWith(renderer, path, index)
    }

    enum class ParticlePass(val value: Int) {
        /**
         * NUM is not a pass; its value sizes the shaders array.
         */
        INIT(0), UPDATE(1), RENDER(2), NUM(3);
    }
}
