/*
 * Draws a fixed field of blinking star quads as one indexed GL mesh that grows strip by strip as
 * the configured area lengthens. configure() in the base class sets the width (density) and height
 * (length) and invalidates; the validator then calls validate(), which builds only the rows
 * between offset and length, appends them to the stored arrays and advances offset. A density
 * change clears the mesh so it is rebuilt from zero. Rendering binds the texture and shader and
 * passes a wrapping time, so the shader can animate blinking from per-vertex data.
 */
package sky.stars

import android.opengl.GLES20
import app.core.Clock
import app.core.DebugFlags
import app.flags.AppBuildInfo
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import rs.lib.mp.pixi.Texture
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.random.Random

class StarSheet(texture: Texture): AbstractStarSheet(texture) {
    private var dirty = false
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var starScale = 1f
    private val buffer = CommandBuffer()
    private var visible = false

    init {
        val dpi = AppBuildInfo.densityDpi
        // The star count is divided by starScale squared, so lower-dpi screens get more stars: at
        // 280 dpi the scale is 0.5 and the count is multiplied by four.
        starScale = dpi / 560f
        buffer.attributes.add(Pair(2, GlUtils.floatType)) // x, y
        buffer.attributes.add(Pair(2, GlUtils.floatType)) // tx, ty
        buffer.attributes.add(Pair(1, GlUtils.floatType)) // blinkOffset
        buffer.attributes.add(Pair(1, GlUtils.floatType)) // blinkPeriod
        buffer.attributes.add(Pair(1, GlUtils.floatType)) // baseAlpha
        visible = super.isVisible
    }

    /**
     * Becoming visible invalidates again, because validate() skips building while the sheet is
     * hidden.
     */
    override var isVisible: Boolean
        get() = visible
        set(value) {
            super.isVisible = value
            if (visible == value) return
            visible = value
            invalidate()
        }

    private fun loadShader() {
        this.shader = renderer.shaderManager.acquire(renderer, "shaders/star_sheet.glsl", emptySet())
    }

    private fun rebuildMesh() {
        if (density == 0) return
        val n = length - offset
        val count = density * n
        if (count <= 0) return
        // This is about 0.002 stars per square pixel, times speed: a width of 1080 and a new strip
        // of 100 gives 216 stars at scale 1.
        val countInArea = count * 0.002 * speed
        val vCount = ceil(countInArea / (starScale * starScale)).toInt()
        if (vCount == 0) return
        // 4 vertices per star: x, y, tx, ty, blinkOffset, blinkPeriod, baseAlpha
        val vertices = FloatArray(4 * vCount * 7)
        var vi = 0
        for (i in 0 until vCount) {
            val x = floor(Random.nextFloat() * density).toInt().toFloat()
            // Stars are placed at negative y, inside the strip just above the rows offset already
            // covers.
            val y = (-offset - floor(Random.nextFloat() * n).toInt()).toFloat()
            val r1 = Random.nextFloat()
            val r2 = Random.nextFloat()
            // The blink period is 15000–30000 in whole units, and the offset is a random phase
            // inside it; about 5% of stars (r2 ≥ 0.95) get full alpha, and the rest get 0.3–1.
            val baseBlinkPeriod = ((15f + r1 * 15f) * 1000).toInt().toFloat()
            val blinkOffset = r2 * baseBlinkPeriod
            val size = 0.5f + Random.nextFloat() * 0.99f
            val baseAlpha = if (r2 < 0.95f) 0.3f + Random.nextFloat() * 0.7f else 1f
            vertices[vi++] = x
            vertices[vi++] = y
            vertices[vi++] = 0f
            vertices[vi++] = 0f
            vertices[vi++] = blinkOffset
            vertices[vi++] = baseBlinkPeriod
            vertices[vi++] = baseAlpha

            vertices[vi++] = x + size
            vertices[vi++] = y
            vertices[vi++] = 1f
            vertices[vi++] = 0f
            vertices[vi++] = blinkOffset
            vertices[vi++] = baseBlinkPeriod
            vertices[vi++] = baseAlpha

            vertices[vi++] = x
            vertices[vi++] = y + size
            vertices[vi++] = 0f
            vertices[vi++] = 1f
            vertices[vi++] = blinkOffset
            vertices[vi++] = baseBlinkPeriod
            vertices[vi++] = baseAlpha

            vertices[vi++] = x + size
            vertices[vi++] = y + size
            vertices[vi++] = 1f
            vertices[vi++] = 1f
            vertices[vi++] = blinkOffset
            vertices[vi++] = baseBlinkPeriod
            vertices[vi++] = baseAlpha
        }
        val indices = ShortArray(vCount * 6)
        // New indices start after the vertices already stored, counted as 7 floats per vertex;
        // each quad becomes the triangles (0,1,2) and (1,3,2).
        var i: Short = this.vertices?.let {
            (it.size / 7).toShort()
        } ?: 0
        vi = 0
        for (q in 0 until vCount) {
            indices[vi++] = (i+0).toShort()
            indices[vi++] = (i+1).toShort()
            indices[vi++] = (i+2).toShort()
            indices[vi++] = (i+1).toShort()
            indices[vi++] = (i+3).toShort()
            indices[vi++] = (i+2).toShort()
            i = (i+4).toShort()
        }

        this.vertices = this.vertices?.plus(vertices) ?: vertices
        this.indices = this.indices?.plus(indices) ?: indices
        this.offset += n
        this.dirty = true
    }

    override fun doDispose() {
        if (isGlInitialized) {
            buffer.dispose()
        }
        validator.schedule()
        validator.dispose()
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        val vertices = this.vertices ?: return
        val indices = checkNotNull(this.indices)
        if (!texture.isGlCreated) return
        texture.bind(0)
        val shader = checkNotNull(this.shader)
        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Time is divided by the debug scale and wrapped at 3600000 ms so it fits in an int
        // uniform.
        shader.setUniformInt("uTime", ((Clock.currentTimeMs() / DebugFlags.scale).toLong() % 3600000L).toInt())
        shader.setUniformInt("uBlinkPeriod", 1000)
        shader.setUniformFloat("uAlpha", alpha)
        buffer.draw(vertices, indices, 4)
    }

    override fun clearMesh() {
        this.vertices = null
        this.indices = null
    }

    override fun validate() {
        // Building is skipped while the sheet is disabled or hidden; offset does not move, so the
        // missing strip is built on a later validation.
        if (!isEnabled || !isVisible) return
        rebuildMesh()
    }

}
