/*
 * Draws a photo texture as one textured quad, with optional depth-based fog tinting and a
 * mask-driven parallax effect. The shader is built in doInit with defines that depend on the depth
 * texture and the parallax flag, and setParallax rebuilds it when that flag flips. Geometry,
 * vertex colors and fog values are cached and rebuilt lazily in doRender whenever the dirty flag
 * is set by setters, alpha or color changes, or landscape change events received while on stage.
 * doInit must run before the first render, since doRender throws when no shader exists.
 */
package app.landscape.nightview

import android.opengl.GLES20
import color.ColorTransform
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import gl.particles.Vector2
import kotlin.math.max
import landscape.Fog
import landscape.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Texture as MpTexture
import app.core.Log2
import yo.lib.mp.model.landscape.DepthInfo

/**
 * depthInfo must be non-null whenever depthTexture is given, because doRender throws otherwise
 * while setting the depth uniforms.
 */
class PhotoSprite(private val landscapeContext: LandscapeContext, private val depthInfo: DepthInfo?, private val texture: MpTexture, private val depthTexture: MpTexture?, private val maskTexture: MpTexture?): GlDrawable() {
    private var focus = 0f
    /**
     * Fog visibility factor, never below Fog.fogRate; it is refreshed in updateMesh and sent to
     * the shader only when a depth texture exists.
     */
    private var visibilityK = 0f
    private val airColor: FloatArray = FloatArray(3)
    private var parallaxEnabled = false
    private val offset = Vector2()
    private val parallax = Vector2()
    private var vertices: FloatArray = FloatArray(32)
    private val indices: ShortArray = ShortArray(6)
    private val mesh = CommandBuffer()
    private var dirty = true
    private val dirtyListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            setDirty()
        }
    }

    init {
        // Attribute layout matches the vertex layout built in updateMesh: position (2), texture
        // coordinates (2), color (4).
        mesh.attributes.add(Pair(2, GlUtils.getFloatType()))
        mesh.attributes.add(Pair(2, GlUtils.getFloatType()))
        mesh.attributes.add(Pair(4, GlUtils.getFloatType()))
    }

    private fun updateShader() {
        setDirty()
        // Releases the previously acquired shader before acquiring one with the current defines.
        if (shader != null) {
            renderer.shaderManager.release(shader, false)
        }
        val preprocess = HashSet<String>()
        preprocess += "PRECISION_ADJUSTMENT_K 1000.0"
        if (parallaxEnabled) {
            preprocess += "PARALLAX"
        }
        if (depthTexture != null) {
            preprocess += "WITH_DEPTH"
        }
        shader = renderer.shaderManager.acquire(renderer, "shaders/photo_sprite.glsl", preprocess)
    }

    private fun setDirty() {
        dirty = true
    }

    // 4 vertices of 8 floats each: x, y, u, v, r, g, b, a; the quad is widened by the parallax on every side
    private fun updateMesh() {
        dirty = false
        val parentAlpha = getWorldAlpha()
        var k = 0
        for (i in 0..3) {
            var x: Float
            var y: Float
            var u: Float
            var v: Float
            // Vertices 0 and 3 take the left edge, 0 and 1 the top edge. For example, with width
            // 100 and parallax x 5, the left x is -5 with u -0.05, and the right x is 110 with u
            // 1.1.
            if (i == 0 || i == 3) {
                x = -parallax.data[0]
                u = x / texture.width
            } else {
                x = texture.width + 2 * parallax.data[0]
                u = 1 + 2 * parallax.data[0] / texture.width
            }
            if (i == 0 || i == 1) {
                y = -parallax.data[1]
                v = y / texture.height
            } else {
                y = texture.height + 2 * parallax.data[1]
                v = 1 + 2 * parallax.data[1] / texture.height
            }
            vertices[k + 0] = x
            vertices[k + 1] = y
            vertices[k + 2] = u
            vertices[k + 3] = v
            // Colors are written only when a composite transform exists; otherwise the slots keep
            // their earlier values, which are zeros until one is set.
            val colorTransform = compositeColorTransform
            if (colorTransform != null) {
                vertices[k + 4] = colorTransform[0]
                vertices[k + 5] = colorTransform[1]
                vertices[k + 6] = colorTransform[2]
                vertices[k + 7] = colorTransform[3] * parentAlpha
            }
            k += 8
        }

        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        // Fog values are read here, so they change only after the sprite is marked dirty, for
        // example by a landscape change event.
        visibilityK = max(Fog.fogRate, landscapeContext.fog.getDensity())
        ColorTransform.setRgb(airColor, landscapeContext.fog.skyColor)
    }

    override fun doInit() {
        updateShader()
    }

    override fun doRender(transform: FloatArray) {
        if (!isVisible) return
        // Rendering is skipped until the texture has been uploaded to GL.
        if (!texture.isGlCreated) {
            Log2.error("PhotoSprite, texture bind error")
            return
        }
        texture.bind(0)
        depthTexture?.bind(1)
        if (parallaxEnabled) {
            val maskTexture = maskTexture ?: throw IllegalStateException("Required value was null.")
            maskTexture.bind(2)
        }
        if (dirty) {
            updateMesh()
        }

        val shader = shader ?: throw IllegalStateException("Required value was null.")

        shader.bind()

        if (depthTexture != null) {
            val depthInfo = depthInfo ?: throw IllegalStateException("Required value was null.")
            val horizonMeters = depthInfo.horizonMeters
            // Distances are passed to the shader divided by 1000.
            shader.setUniformFloat("nearMeters", depthInfo.nearMeters/1000f)
            shader.setUniformFloat("farMeters", depthInfo.farMeters/1000f)
            shader.setUniformFloat("horizonStartDepth", depthInfo.horizonStartDepth)
            shader.setUniformFloat("horizonMeters", horizonMeters.toFloat()/1000f)
            shader.setUniformFloat("visibilityK", visibilityK)
            shader.setUniformVec3("airColor", floatArrayOf(airColor[0], airColor[1], airColor[2]), 1)
        }

        if (parallaxEnabled) {
            // The offset is turned into texture units, so 10 pixels on a texture 200 wide becomes
            // 0.05.
            shader.setUniformVec2("offset",
                floatArrayOf(
                    offset.data[0] / texture.width.toFloat(),
                    offset.data[1] / texture.height.toFloat()
                ), 1
            )
            shader.setUniformFloat("focus", focus)
        }
        shader.setUniformMatrix4("uMVMatrix", transform, 1)

        // blend start
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        mesh.draw(vertices, indices, 4, indices.size)
        GlUtils.checkGlError("after PhotoSprite.doRender()")
    }

    override fun doStageAdded() {
        setDirty()
        // The sprite listens for landscape changes only while on stage; doStageRemoved removes the
        // listener again.
        landscapeContext.changeEvent.add(dirtyListener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.changeEvent.remove(dirtyListener)
        super.doStageRemoved()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        if (super.hitTest(x, y)) return true
        val w = texture.width.toFloat()
        val h = texture.height.toFloat()
        // Falls back to the texture bounds, with edges excluded.
        return x > 0 && x < w && y > 0 && y < h
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        dirty = true
    }

    fun setFocus(value: Float) {
        if (value.isNaN()) throw IllegalArgumentException("focus must not be NaN")
        if (focus == value) return
        focus = value
        setDirty()
    }

    fun setOffset(x: Float, y: Float) {
        // No dirty mark is needed here, because the offset is sent as a uniform on every parallax
        // frame rather than stored in the mesh.
        if (offset.data[0] == x && offset.data[1] == y) return
        offset.data[0] = x
        offset.data[1] = y
    }

    fun setParallax(x: Float, y: Float) {
        if (parallax.data[0] == x && parallax.data[1] == y) return
        parallax.data[0] = x
        parallax.data[1] = y
        // Parallax is active only when a mask exists and at least one parallax component is
        // nonzero.
        val value = maskTexture != null && (x != 0f || y != 0f)
        if (parallaxEnabled != value) {
            parallaxEnabled = value
            // Without a shader, doInit builds it later with the current flag.
            if (shader != null) {
                updateShader()
            }
        }
        setDirty()
    }

    override fun updateColorTransform() {
        setDirty()
        val parent = parent ?: return
        // Without a parent the previous composite transform is kept.
        compositeColorTransform = parent.compositeColorTransform
    }

    companion object
}
