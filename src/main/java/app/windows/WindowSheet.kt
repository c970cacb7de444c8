/*
 * Batches window rectangles into one vertex and index buffer and draws them with a single shader
 * call. Each addWindowQuad writes four 7-float vertices tagged with the current roomCount, so
 * quads added under the same roomCount form one room. rebuild shuffles those room numbers and
 * hands the pending arrays to rendering. The controller sets the lit-room count and room index
 * offset, and doRender passes both, with the room count and color transform, as uniforms, skipping
 * the draw until data is committed or while no room is lit.
 */
package app.windows

import android.opengl.GLES20
import color.ColorTransform
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import rs.lib.mp.pixi.GlDrawable
import kotlin.math.floor
import kotlin.random.Random

/**
 * capacity is the most quads the buffers hold, at 28 floats and 6 indices each.
 */
class WindowSheet(private val capacity: Int) : GlDrawable() {

    companion object {
        const val MODE_TWO_SLOTS = 1
        const val MODE_CELL_POWER = 2
    }

    // 4 vertices per quad, 7 floats per vertex: x, y, r, g, b, a, room index
    private val pendingVertices: FloatArray
    /**
     * Six indices per quad, for two triangles.
     */
    private val pendingIndices: ShortArray
    /**
     * commitPending points these at the pending arrays themselves, so later writes to the pending
     * arrays change these too.
     */
    private var activeVertices: FloatArray? = null
    private var activeIndices: ShortArray? = null
    /**
     * Next free quad slot; Short vertex indices wrap once quadCount reaches 8192, since 8192 × 4 =
     * 32768.
     */
    private var quadCount: Short = 0
    private var litRoomCount: Int = 0
    private var roomIndexOffset: Int = 0
    var roomCount: Int = 0
    /** [roomCount] under the name the scenes that count lit windows use. */
    var windowCount: Int
        get() = roomCount
        set(value) { roomCount = value }
    /**
     * Set on the first commit and never cleared; doRender draws nothing before it.
     */
    private var ready: Boolean = false
    private var dirty: Boolean = false
    private val mesh: CommandBuffer
    private val colorTransform: FloatArray = ColorTransform.create()

    init {
        pendingVertices = FloatArray((capacity * 4) * 7)
        pendingIndices = ShortArray(capacity * 6)
        mesh = CommandBuffer()
        // Sizes 2, 4 and 1 match the position, color and room floats of each 7-float vertex.
        mesh.getAttributes().add(Pair(2, GlUtils.getFloatType()))
        mesh.getAttributes().add(Pair(4, GlUtils.getFloatType()))
        mesh.getAttributes().add(Pair(1, GlUtils.getFloatType()))
    }

    private fun loadShader() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/building_window_sheet.glsl", emptySet())
    }

    // Gives every room a random distinct index, rewriting the room value of its quads in order.
    private fun shuffleRoomIndices() {
        val n = roomCount
        val indices = IntArray(n)
        for (i in 0..<n) {
            indices[i] = i
        }
        // Example with 3 rooms: drawing 1 gives room 0 the value 1 and leaves [0, 2, 2]; drawing 0
        // gives room 1 the value 0; room 2 then gets 2.
        var index = 0
        var i = 0
        while (i < n) {
            // Draws from the values not yet used and moves the last unused one into the drawn
            // slot, so no value repeats.
            val r = floor(Random.nextFloat() * (n - i)).toInt()
            val value = indices[r]
            indices[r] = indices[n - i - 1]
            // Last quad slot, capacity - 1, since each quad is 28 floats.
            val lastQuad = pendingVertices.size / 28 - 1
            // Relies on quads ordered by room, rooms 0 to n-1 in turn: it rewrites the run whose
            // room is i and stops at the first quad that differs or at the last slot.
            while (true) {
                val offset = ((index * 4) * 7) + 6
                if (pendingVertices[offset].toInt() != i) {
                    break
                }
                for (k in 0..3) {
                    pendingVertices[(k * 7) + offset] = value.toFloat()
                }
                if (++index > lastQuad) {
                    break
                }
            }
            ++i
        }
    }

    private fun commitPending() {
        // Acts only after rebuild has marked the data dirty.
        if (!dirty) {
            return
        }
        this.dirty = false
        this.ready = true
        this.activeVertices = pendingVertices
        this.activeIndices = pendingIndices
    }

    protected override fun doDispose() {
        // The mesh is released only after GL initialization.
        if (isGlInitialized) {
            mesh.release()
        }
        super.doDispose()
    }

    public override fun doInit() {
        loadShader()
        commitPending()
    }

    protected override fun doRender(transform: FloatArray) {
        // Nothing is drawn before the first commit or while no room is lit.
        if (!ready) {
            return
        }
        if (litRoomCount == 0) {
            return
        }
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)
        shader.setUniformInt("uRoomCount", roomCount)
        // The shader gets the highest lit index, count - 1, next to the rotating offset.
        shader.setUniformInt("uMaxLitRoomIndex", litRoomCount - 1)
        shader.setUniformInt("uRoomIndexOffset", roomIndexOffset)
        // The first four transform values form the multiply vector, the next four the add vector.
        shader.setUniformVec4("uCtMultiply", floatArrayOf(this.colorTransform[0], this.colorTransform[1], this.colorTransform[2], this.colorTransform[3]), 1)
        shader.setUniformVec4("uCtAdd", floatArrayOf(this.colorTransform[4], this.colorTransform[5], this.colorTransform[6], this.colorTransform[7]), 1)
        mesh.draw(activeVertices, activeIndices, 4)
    }

    fun addWindowQuad(color: Int, x: Float, y: Float, width: Float, height: Float) {
        // Every vertex carries the current roomCount, so the quad joins that room.
        val room = roomCount.toFloat()
        // color is read as 0xRRGGBB scaled to 0..1, with alpha 1: 0xFF8000 gives r = 1, g ≈ 0.502,
        // b = 0.
        val r = ((color shr 16) and 255) / 255f
        val g = ((color shr 8) and 255) / 255f
        val b = (color and 255) / 255f
        // Float offset quadCount × 28, so quad 2 starts at 56; adding beyond capacity throws
        // ArrayIndexOutOfBoundsException.
        val i = (floor(quadCount * 7 * 4.toDouble())).toInt()
        pendingVertices[i + 0] = x
        pendingVertices[i + 1] = y
        pendingVertices[i + 2] = r
        pendingVertices[i + 3] = g
        pendingVertices[i + 4] = b
        pendingVertices[i + 5] = 1f
        pendingVertices[i + 6] = room
        // Corners run (x, y), (x + width, y), (x, y + height), (x + width, y + height), matching
        // the index pattern below.
        pendingVertices[i + 7 + 0] = x + width
        pendingVertices[i + 7 + 1] = y
        pendingVertices[i + 7 + 2] = r
        pendingVertices[i + 7 + 3] = g
        pendingVertices[i + 7 + 4] = b
        pendingVertices[i + 7 + 5] = 1f
        pendingVertices[i + 7 + 6] = room
        pendingVertices[i + 7 + 7 + 0] = x
        pendingVertices[i + 7 + 7 + 1] = y + height
        pendingVertices[i + 7 + 7 + 2] = r
        pendingVertices[i + 7 + 7 + 3] = g
        pendingVertices[i + 7 + 7 + 4] = b
        pendingVertices[i + 7 + 7 + 5] = 1f
        pendingVertices[i + 7 + 7 + 6] = room
        pendingVertices[i + 7 + 7 + 7 + 0] = x + width
        pendingVertices[i + 7 + 7 + 7 + 1] = y + height
        pendingVertices[i + 7 + 7 + 7 + 2] = r
        pendingVertices[i + 7 + 7 + 7 + 3] = g
        pendingVertices[i + 7 + 7 + 7 + 4] = b
        pendingVertices[i + 7 + 7 + 7 + 5] = 1f
        pendingVertices[i + 7 + 7 + 7 + 6] = room
        // Two triangles per quad: (0, 1, 2) and (1, 3, 2)
        val quadStart = (quadCount * 4).toShort()
        val indexOffset = quadCount * 6
        pendingIndices[indexOffset + 0] = quadStart
        pendingIndices[indexOffset + 1] = (quadStart + 1).toShort()
        pendingIndices[indexOffset + 2] = (quadStart + 2).toShort()
        pendingIndices[indexOffset + 3] = (quadStart + 1).toShort()
        pendingIndices[indexOffset + 4] = (quadStart + 3).toShort()
        pendingIndices[indexOffset + 5] = (quadStart + 2).toShort()
        quadCount = (quadCount + 1).toShort()
    }

    fun rebuild() {
        // Shuffles in place, so the quads must still be in room order; it then forces a commit.
        shuffleRoomIndices()
        dirty = true
        commitPending()
    }

    fun getRoomIndexOffset(): Int {
        return roomIndexOffset
    }

    fun getLitRoomCount(): Int {
        return litRoomCount
    }

    fun getCapacity(): Int {
        return capacity
    }

    fun setRoomIndexOffset(offset: Int) {
        roomIndexOffset = offset
    }

    fun setLitRoomCount(count: Int) {
        litRoomCount = count
    }

    fun setColorTransform4(values: FloatArray) {
        // Copies into the existing array, which stays the one doRender reads.
        for (i in values.indices) {
            colorTransform[i] = values[i]
        }
    }

    override fun toString(): String {
        return "${super.toString()}, name=$name"
    }
}
