package landscape.precipitation

import app.core.Clock
import rs.lib.mp.pixi.Texture
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.random.Random

/**
 * The falling snow of a SnowView: flakes scattered over a square as wide as the screen diagonal,
 * centred on the sheet's origin, drawn as textured quads. The density scales the number of flakes
 * and the wind speed drifts them sideways; they only move while the sheet plays. A change of
 * density, mode or size releases the flakes, and the next frame scatters a new set.
 */
class SnowSheet(texture: Texture) : SnowSheet2(texture) {
    /** Per flake: x, y, size, fall speed (px/s) and sway phase. */
    private var flakes: FloatArray? = null
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private val buffer = quadBuffer()
    private var lastTime = 0L

    override fun releaseBuffers() {
        flakes = null
        vertices = null
        indices = null
    }

    private fun scatter() {
        val side = dpiScale
        if (side == 0 || density <= 0f) return
        // 0.0002 flakes per square pixel at full density: about 200 on a 1000 px diagonal. Four
        // vertices a flake must stay within the short indices.
        val count = ceil(side.toFloat() * side * 0.0002f * density).toInt().coerceAtMost(MAX_FLAKES)
        if (count == 0) return
        val flakes = FloatArray(count * FLAKE_SIZE)
        var fi = 0
        for (i in 0 until count) {
            val size = 3f + Random.nextFloat() * 6f
            flakes[fi++] = (Random.nextFloat() - 0.5f) * side
            flakes[fi++] = (Random.nextFloat() - 0.5f) * side
            flakes[fi++] = size
            // Bigger flakes are nearer, so they fall faster: 40 to 130 px/s.
            flakes[fi++] = 40f + size * 10f
            flakes[fi++] = Random.nextFloat() * 2f * PI.toFloat()
        }
        val indices = quadIndices(count)
        this.flakes = flakes
        this.indices = indices
        this.vertices = FloatArray(count * 4 * 4)
    }

    /** Moves the flakes by [dt] seconds; a flake that leaves the square comes back on the other side. */
    private fun move(flakes: FloatArray, dt: Float) {
        val half = dpiScale / 2f
        // The wind speed is in m/s; 8 px per m/s of drift.
        val drift = currentWindSpeed * 8f
        var fi = 0
        while (fi < flakes.size) {
            var x = flakes[fi] + drift * dt
            var y = flakes[fi + 1] + flakes[fi + 3] * dt
            if (y > half) y -= 2 * half
            if (x > half) x -= 2 * half
            if (x < -half) x += 2 * half
            flakes[fi] = x
            flakes[fi + 1] = y
            flakes[fi + 4] += dt
            fi += FLAKE_SIZE
        }
    }

    private fun updateVertices(flakes: FloatArray, vertices: FloatArray) {
        var fi = 0
        var vi = 0
        while (fi < flakes.size) {
            val size = flakes[fi + 2]
            // Each flake sways up to one size to either side as it falls.
            val x = flakes[fi] + sin(flakes[fi + 4]) * size
            val y = flakes[fi + 1]
            vi = putQuadVertex(vertices, vi, x, y, 0f, 0f)
            vi = putQuadVertex(vertices, vi, x + size, y, 1f, 0f)
            vi = putQuadVertex(vertices, vi, x, y + size, 0f, 1f)
            vi = putQuadVertex(vertices, vi, x + size, y + size, 1f, 1f)
            fi += FLAKE_SIZE
        }
    }

    override fun doInit() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/snow_sheet.glsl")
    }

    override fun doDispose() {
        if (isGlInitialized) {
            buffer.dispose()
        }
        releaseBuffers()
        super.doDispose()
    }

    override fun doRender(transform: FloatArray) {
        if (flakes == null) scatter()
        val flakes = this.flakes ?: return
        val vertices = checkNotNull(this.vertices)
        val indices = checkNotNull(this.indices)
        val now = Clock.currentTimeMs()
        // A paused sheet keeps its flakes where they are; the first frame after a pause does not
        // jump.
        if (isPlay() && lastTime != 0L) {
            move(flakes, ((now - lastTime) / 1000f).coerceAtMost(0.1f))
        }
        lastTime = if (isPlay()) now else 0L
        updateVertices(flakes, vertices)
        if (!texture.isGlCreated) return
        texture.bind(0)
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)
        shader.setUniformVec4("uColor", rebuildBuffers(), 1)
        shader.setUniformFloat("uAlpha", alpha)
        drawQuads(buffer, vertices, indices)
    }

    companion object {
        private const val FLAKE_SIZE = 5
        private const val MAX_FLAKES = 8000

        @JvmStatic
        fun create(texture: Texture): SnowSheet = SnowSheet(texture)
    }
}
