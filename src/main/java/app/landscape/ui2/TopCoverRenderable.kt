/*
 * Draws a width-by-height pixel rectangle through a custom GL shader, passing its screen position,
 * height, color and four factors as uniforms. doInit must run before rendering, since it acquires
 * the shader, fills the quad and declares a two-float position attribute. setSize later refreshes
 * the quad.
 */
package app.landscape.ui2

import android.opengl.GLES20
import kotlin.Pair
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import rs.lib.mp.pixi.GlDrawable

// Draws a rectangle with the top cover shader
class TopCoverRenderable: GlDrawable() {
    var direction = 4
    var factors = arrayOf(0.66f, 0.34f, 0.8f, 1.8f)

    private var width = 200
    private var height = 200
    private val vertices = FloatArray(4 * 2)
    private val indices = ShortArray(6)
    private val buffer = CommandBuffer()

    private fun initShader() {
        val setDef = mutableSetOf<String>()
        // The INVERSE define is chosen only here, when doInit runs, so changing direction
        // afterwards does not swap the shader.
        if (direction == 3) {
            setDef.add("INVERSE")
        }
        shader = renderer.shaderManager.acquire(renderer, "shaders/top_cover_renderable.glsl", setDef)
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

    override fun doDispose() {
        // The buffer is released only when GL setup has happened.
        if (isGlInitialized) {
            buffer.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        initShader()
        updateVertices()
        // Two triangles, 0-1-2 and 0-2-3, cover the quad built in updateVertices.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        buffer.getAttributes().add(Pair(2, GlUtils.getFloatType()))
    }

    override fun doRender(mvMatrix: FloatArray) {
        val sh = requireShader()
        sh.bind()
        sh.setUniformMatrix4("uMVMatrix", mvMatrix, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val colorTransform = this.requestColorTransform()
        sh.setUniformVec4("uColor", floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], alpha), 1)
        // position, size to determine pixel from fragment shader coord
        val worldTransform = this.worldTransform
        val x = worldTransform[2]
        val y = worldTransform[5]
        // Y is flipped to a bottom-up origin; for example, stage height 1000 and world y 200 give
        // 800.
        sh.setUniformVec4("uData", floatArrayOf(x, requireStage().height - y, height.toFloat(), 0f), 1)
        sh.setUniformVec4("uFactors", floatArrayOf(factors[0], factors[1], factors[2], factors[3]), 1)

        buffer.draw(vertices, indices, 4)
    }

    fun setSize(w: Int, h: Int) {
        // An unchanged size skips rebuilding the vertices; doInit fills them from the current size,
        // so they are never left at zero.
        if (width == w && height == h) return
        width = w
        height = h
        updateVertices()
    }

    fun getFactorY(): Float {
        // Returns the second factor, the one sent as uFactors.y.
        return factors[1]
    }

    companion object {

    }
}
