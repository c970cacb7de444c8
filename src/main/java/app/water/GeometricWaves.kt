/*
 * Renders a 256x256 wave data texture by blending two of 64 animation frames through a shader into
 * an offscreen framebuffer. init must run first to store the renderer and framebuffer and to
 * create the target and a 1x1 fallback texture. prepareShader must run before update. loadFrames
 * starts asynchronous loads whose completion callbacks count down pendingFrames, and
 * getCurrentData returns the fallback until every frame has loaded. reset disposes the load tasks
 * and returns to the unloaded state, optionally releasing GPU objects.
 */
package app.water

import android.opengl.GLES20
import app.core.DebugFlags
import gl.particles.Color4
import gl.particles.Framebuffer
import gl.particles.Quad
import gl.particles.ShaderProgram
import kotlin.math.floor
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

class GeometricWaves {
    private lateinit var renderer: MpPixiRenderer
    private lateinit var fbo: Framebuffer
    private lateinit var geoWavesShader: ShaderProgram
    private lateinit var geoWavesData: Texture
    private lateinit var emptyData: Texture
    private var shaderReady = false
    private val uniforms = Quad()
    private val frameTasks = arrayOfNulls<MpBitmapTextureLoadTask>(64)
    /**
     * Frames not yet loaded successfully; zero means all 64 are ready, while a failed or cancelled
     * load keeps it above zero.
     */
    private var pendingFrames: Int = 64

    /**
     * With releaseGpu true, init and prepareShader must already have run, or the lateinit fields
     * throw UninitializedPropertyAccessException.
     */
    fun reset(releaseGpu: Boolean) {
        if (releaseGpu) {
            uniforms.dispose()
            renderer.shaderManager.release(geoWavesShader)
            geoWavesData.release()
            emptyData.release()
        }

        for (i in 0 until 64) {
            frameTasks[i]?.dispose()
            frameTasks[i] = null
        }
        pendingFrames = 64
        shaderReady = false
    }

    fun getCurrentData(): Texture {
        return if (isAllLoaded()) geoWavesData else emptyData
    }

    fun init(renderer: MpPixiRenderer, fbo: Framebuffer) {
        this.renderer = renderer
        this.fbo = fbo

        this.geoWavesData =
            Texture("geo wave data", renderer.textureManager, 256, 256, 4, 42, 0)

        // One RGBA pixel for the fallback texture.
        val bytes = byteArrayOf(127, 127, -1, -1)
        this.emptyData = Texture(
            renderer.textureManager,
            1,
            1,
            4,
            bytes,
            1
        )
    }

    fun isAllLoaded(): Boolean = pendingFrames == 0

    fun loadFrames(renderer: MpPixiRenderer, path: String) {
        // The counter restarts at 64 before new loads are issued.
        pendingFrames = 64
        for (i in 0 until 64) {
            val task: MpBitmapTextureLoadTask =
                renderer.textureManager.loadTexture(path + "/anim" + i + ".png", 34)
            // Only a finished, uncancelled and error-free load decrements the counter.
            task.setOnFinishCallbackFun {
                if (!task.isCancelled && task.error == null) {
                    pendingFrames -= 1
                }
            }
            frameTasks[i] = task
        }
    }

    fun prepareShader(macros: Set<String>) {
        if (shaderReady) {
            geoWavesShader.setMacros(macros)
        } else {
            geoWavesShader =
                renderer.shaderManager.acquire(
                    renderer,
                    "shaders/water/geo_waves.glsl", macros
                )
            shaderReady = true
        }
    }

    fun update(params3: FloatArray, time: Float, windOffset: Color4) {
        val frames = 64

        // Blend between two neighbouring animation frames
        val scaled = time * 128f
        val intPart = floor(scaled).toInt()
        val index = intPart % frames
        val nextIndex = (index + 1) % frames
        val t = scaled - floor(scaled)

        geoWavesShader.bind()
        geoWavesShader.setUniformFloat("geo_frame_time", t)
        geoWavesShader.setUniformVec4("params3", params3, 1)
        geoWavesShader.setUniformVec4("offset", windOffset.values, 1)

        // Until every frame has loaded, no frame textures are bound and units 0 and 1 keep
        // whatever was bound before.
        if (isAllLoaded()) {
            val texA = checkNotNull(frameTasks[index]?.texture)
            val texB = checkNotNull(frameTasks[nextIndex]?.texture)

            texA.bind(0)
            texB.bind(1)
        }

        // The framebuffer is sized to the target texture on each update.
        fbo.resize2(geoWavesData.width, geoWavesData.height)

        fbo.bind()
        fbo.setAttachment(0, geoWavesData, true)
        if (DebugFlags.enabled) {
            fbo.checkStatus("GeometricWaves.update() liquid")
        }
        // Blending and scissor are off so the quad spanning clip space -1..1 overwrites every
        // texel of the target.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        uniforms.draw(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.unbind()
        // Only the base level was redrawn, so mipmaps are flagged for rebuilding.
        geoWavesData.markMipmapsDirty()
    }

    companion object {
    }
}
