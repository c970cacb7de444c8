/*
 * Draws a textured rainbow band along a circular arc. buildVertices turns radius, band width,
 * start and end angles and edge fade into a vertex array, first at init and again whenever a
 * setter changes a value. doRender binds the texture and the rainbow shader, then draws the same
 * vertices twice: once multiplied into what is already drawn and once added on top.
 */
package landscape4

import android.opengl.GLES20
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import common.ShaderDefines
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Texture
import kotlin.Pair
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

class RainbowArc(private val texture: Texture) : GlDrawable() {
    private var radius = DEFAULT_RADIUS
    private var startAngle = -PI.toFloat()
    private var endAngle = 0f
    private var width = DEFAULT_WIDTH
    private var fadeLength = DEFAULT_FADE
    private lateinit var vertices: FloatArray
    private val buffer = CommandBuffer()

    init {
        // Each vertex carries four floats: x, y, a 0 or 1 marking the inner or outer edge, and
        // alpha.
        buffer.getAttributes().add(Pair(4, GlUtils.getFloatType()))
    }

    private fun loadShader() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/rainbow.glsl", ShaderDefines.empty())
    }

    private fun buildVertices() {
        // The inner and outer radii sit half a width either side of radius; the defaults give 225
        // and 375.
        val half = width * 0.5f
        val radius1 = radius - half
        val radius2 = radius + half
        val angleStep = 0.08726647f // 5 degrees
        val angleRange = (endAngle - startAngle)
        // Number of points = ceil(range / 5°) + 1, e.g. 0.2 rad / 0.0873 ≈ 2.29 gives 4. endAngle must
        // not precede startAngle, or the count can go negative.
        val steps = (floor((angleRange / angleStep).toDouble()) + if (angleRange / angleStep == floor((angleRange / angleStep).toDouble()).toFloat()) 0 else 1).toInt() + 1
        vertices = FloatArray(steps * 2 * 4)
        var a = startAngle
        var index = 0
        for (i in 0 until steps) {
            val cos = cos(a)
            val sin = sin(a)
            // Alpha rises linearly over fadeLength after startAngle and falls over fadeLength
            // before endAngle, and the smaller ramp wins; 5° in with a 10° fade gives 0.5.
            val alpha = if (fadeLength != 0f) min(if (a - startAngle > fadeLength) 1f else (a - startAngle) / fadeLength, if (endAngle - a > fadeLength) 1f else (endAngle - a) / fadeLength) else 1f
            vertices[index++] = cos * radius1
            vertices[index++] = sin * radius1
            vertices[index++] = 0f
            vertices[index++] = alpha

            vertices[index++] = cos * radius2
            vertices[index++] = sin * radius2
            vertices[index++] = 1f
            vertices[index++] = alpha
            // Clamping to endAngle puts the last pair exactly on the arc's end when the range is
            // not a multiple of 5°.
            a = min(a + angleStep, endAngle)
        }
    }

    override fun doDispose() {
        // The command buffer is released only if GL was initialized.
        if (isGlInitialized) {
            buffer.dispose()
        }
        super.doDispose()
    }

    public override fun doInit() {
        loadShader()
        buildVertices()
    }

    override fun doRender(matrix: FloatArray) {
        if (!texture.isGlCreated) return
        texture.bind(0)
        val shader = checkNotNull(shader)
        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", matrix, 1)

        GlUtils.run {
            GLES20.glEnable(GLES20.GL_BLEND)
            shader.setUniformVec4(
                "uColor", floatArrayOf(1.0f, 1.0f, 1.0f, alpha * 0.4f), 1
            )
            // GL_DST_COLOR with zero multiplies the framebuffer by this pass's output; the next
            // pass, with GL_ONE and GL_ONE, adds its output instead.
            GLES20.glBlendFunc(GLES20.GL_DST_COLOR, 0)
            // There are four floats per vertex, so size / 4 is the vertex count.
            buffer.draw(vertices, vertices.size / 4)
            shader.setUniformVec4(
                "uColor", floatArrayOf(0.0f, 0.0f, 0.0f, alpha * 0.5f), 1
            )
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
            buffer.draw(vertices, vertices.size / 4)
        }
    }

    fun setRadius(radius: Float) {
        // Each setter rebuilds the vertices only when its value changes.
        if (this.radius == radius) return
        this.radius = radius
        buildVertices()
    }

    fun setAngles(startAngle: Float, endAngle: Float) {
        if (this.startAngle == startAngle && this.endAngle == endAngle) return
        this.startAngle = startAngle
        this.endAngle = endAngle
        buildVertices()
    }

    fun setWidth(width: Float) {
        if (this.width == width) return
        this.width = width
        buildVertices()
    }

    companion object {
        private const val DEFAULT_RADIUS: Float = 300.0f
        private const val DEFAULT_WIDTH: Float = 150.0f
        private const val DEFAULT_FADE: Float = 0.17453294f // 10 degrees
    }
}
