package landscape.precipitation

import app.core.Clock
import rs.lib.mp.pixi.Texture
import kotlin.math.ceil
import kotlin.random.Random

/**
 * Rain: thin streaks falling fast over the sheet's area, slanted and drifted by the wind, drawn as
 * textured quads. A streak that leaves the area comes back on the other side.
 */
class RainSheet(texture: Texture) : ParticleSheet(texture) {
    /** Per drop: x, y, length, fall speed (px/s). */
    private var drops: FloatArray? = null
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private val buffer = quadBuffer()
    private var lastTime = 0L

    override fun releaseParticles() {
        drops = null
        vertices = null
        indices = null
    }

    private fun scatter() {
        val w = areaWidth
        val h = areaHeight
        if (w == 0 || h == 0 || density <= 0f) return
        // 0.0004 drops per square pixel at full density: 400 on a 1000 by 1000 area.
        val count = ceil(w.toFloat() * h * 0.0004f * density).toInt().coerceAtMost(MAX_DROPS)
        if (count == 0) return
        val drops = FloatArray(count * DROP_SIZE)
        var di = 0
        for (i in 0 until count) {
            val length = 20f + Random.nextFloat() * 30f
            drops[di++] = (Random.nextFloat() - 0.5f) * w
            drops[di++] = (Random.nextFloat() - 0.5f) * h
            drops[di++] = length
            // Longer streaks are nearer, so they fall faster: 900 to 1800 px/s.
            drops[di++] = 900f + length * 18f
        }
        val indices = quadIndices(count)
        this.drops = drops
        this.indices = indices
        this.vertices = FloatArray(count * 4 * 4)
    }

    private fun move(drops: FloatArray, dt: Float) {
        val halfW = areaWidth / 2f
        val halfH = areaHeight / 2f
        // 30 px of drift per m/s of wind.
        val drift = windSpeed * 30f
        var di = 0
        while (di < drops.size) {
            var x = drops[di] + drift * dt
            var y = drops[di + 1] + drops[di + 3] * dt
            if (y > halfH) y -= 2 * halfH
            if (x > halfW) x -= 2 * halfW
            if (x < -halfW) x += 2 * halfW
            drops[di] = x
            drops[di + 1] = y
            di += DROP_SIZE
        }
    }

    private fun updateVertices(drops: FloatArray, vertices: FloatArray) {
        // The streak leans with the wind: its top is shifted against the drift.
        val slant = windSpeed * 0.03f
        var di = 0
        var vi = 0
        while (di < drops.size) {
            val x = drops[di]
            val y = drops[di + 1]
            val length = drops[di + 2]
            val top = x - slant * length
            vi = putQuadVertex(vertices, vi, top, y - length, 0f, 0f)
            vi = putQuadVertex(vertices, vi, top + STREAK_WIDTH, y - length, 1f, 0f)
            vi = putQuadVertex(vertices, vi, x, y, 0f, 1f)
            vi = putQuadVertex(vertices, vi, x + STREAK_WIDTH, y, 1f, 1f)
            di += DROP_SIZE
        }
    }

    override fun doInit() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/rain_sheet.glsl")
    }

    override fun doDispose() {
        if (isGlInitialized) {
            buffer.dispose()
        }
        releaseParticles()
        super.doDispose()
    }

    override fun doRender(transform: FloatArray) {
        if (drops == null) scatter()
        val drops = this.drops ?: return
        val vertices = checkNotNull(this.vertices)
        val indices = checkNotNull(this.indices)
        val now = Clock.currentTimeMs()
        // A paused sheet keeps its drops; the first frame after a pause does not jump.
        if (play && lastTime != 0L) {
            move(drops, ((now - lastTime) / 1000f).coerceAtMost(0.1f))
        }
        lastTime = if (play) now else 0L
        updateVertices(drops, vertices)
        if (!texture.isGlCreated) return
        texture.bind(0)
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)
        shader.setUniformFloat("uAlpha", alpha)
        drawQuads(buffer, vertices, indices)
    }

    companion object {
        private const val DROP_SIZE = 4
        private const val MAX_DROPS = 8000
        private const val STREAK_WIDTH = 1.5f
    }
}
