/*
 * Draws a width×height rectangle filled by a gradient shader. doInit checks the direction, builds
 * the shader with the direction as a define, and fills the vertices and the two-triangle index
 * list. It also declares one two-float attribute. doRender binds the shader, enables alpha
 * blending, sets the uniforms and draws the quad. setSize refreshes the vertices.
 */
package app.landscape.ui2

import android.opengl.GLES20
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import rs.lib.mp.pixi.GlDrawable

class SmoothGradientCover: GlDrawable() {
    companion object

    /**
     * Read only when doInit builds the shader, so a change after init does not alter drawing.
     */
    var direction: Int = 4
        set(value) {
            field = value
        }
    /**
     * The vertices are filled at init from the current size and refilled when setSize changes it.
     * Calling setSize with the current size returns early and keeps the existing vertices.
     */
    private var width: Int = 200
    private var height: Int = 200
    private val vertices = FloatArray(8)
    private val indices = ShortArray(6)
    private val buffer = CommandBuffer()

    private fun createShader() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/smooth_gradient_cover.glsl", setOf("DIRECTION ${direction}"))
    }

    private fun updateVertices() {
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = width.toFloat()
        vertices[3] = 0f
        vertices[4] = width.toFloat()
        vertices[5] = height.toFloat()
        vertices[6] = 0f
        vertices[7] = height.toFloat()
    }

    /**
     * The command buffer is released only if GL setup took place.
     */
    override fun doDispose() {
        if (isGlInitialized) {
            buffer.release()
        }

        super.doDispose()
    }

    /**
     * Only directions 3 and 4 are accepted; any other value fails init with an error.
     */
    override fun doInit() {
        when (direction) {
            3, 4 -> {

            }
            else -> error("Unexpected direction = ${direction}")
        }

        createShader()
        updateVertices()

        // Two triangles, 0-1-2 and 0-2-3, cover the rectangle spanned by the four corner vertices.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        buffer.getAttributes().add(Pair(2, GlUtils.getFloatType()))
    }

    override fun doRender(transform: FloatArray) {
        val shader = shader ?: throw IllegalStateException("Required value was null.")

        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)

        val g = GlUtils
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val color = requestColorTransform()
        shader.setUniformVec4("uColor", floatArrayOf(color[4], color[5], color[6], alpha), 1)

        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val worldT = worldTransform
        val worldX = worldT[2]
        val worldY = worldT[5]

        // Passes entries 2 and 5 of worldTransform as world x and y, with y flipped against the
        // stage height, plus the quad height.
        shader.setUniformVec4("uData", floatArrayOf(worldX, stage.height - worldY, height.toFloat(), 0f), 1)

        buffer.draw(vertices, indices, 4)
    }

    fun setSize(w: Int, h: Int) {
        if (width == w && height == h) {
            return
        }
        width = w
        height = h
        updateVertices()
    }
}
