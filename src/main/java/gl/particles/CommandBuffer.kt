package gl.particles

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * A vertex buffer and an optional index buffer on the GPU, with the layout of its vertices.
 *
 * Each entry of [attributes] is (component count, GL type) of one vertex attribute; attribute i
 * is bound to location i (ShaderProgram binds "attrib$i" there), and the attributes follow each
 * other in every vertex without gaps. Vertex data comes as floats or as shorts (half floats, or
 * bytes packed two to a short); it is uploaded on each draw, while indices are uploaded once with
 * [upload]/[setIndices] and used by every later draw that passes none.
 *
 * GL objects are made on the first draw, on the GL thread; [dispose] deletes them.
 */
class CommandBuffer(halfFloatPairs: Int = 0) {
    /** (component count, GL type) of each vertex attribute, in vertex order. */
    @get:JvmName("attributeList")
    val attributes: MutableList<Pair<Int, Int>> = ArrayList()

    private var vertexBufferId = 0
    private var indexBufferId = 0

    // Indices uploaded ahead of the draws, and whether they still have to reach the GPU.
    private var storedIndices: ShortArray? = null
    private var indicesDirty = false

    // Vertex data set ahead of a draw that passes none.
    private var storedFloats: FloatArray? = null
    private var storedShorts: ShortArray? = null

    // The client-side copies handed to GL, grown as needed.
    private var floatData: FloatBuffer? = null
    private var shortData: ShortBuffer? = null
    private var indexData: ShortBuffer? = null

    // Vertices added by addVertices since the last flush, each call one triangle strip.
    private val pendingVertices = ArrayList<FloatArray>()
    private val pendingComponents = ArrayList<Int>()

    init {
        // A buffer made with a count has that many attributes of two half floats each.
        for (i in 0 until halfFloatPairs) {
            attributes.add(Pair(2, GlUtils.getHalfFloatType()))
        }
    }

    fun getAttributes(): MutableList<Pair<Int, Int>> = attributes

    fun attributes(): MutableList<Pair<Int, Int>> = attributes

    /** Bytes of one vertex. */
    val stride: Int
        get() = attributes.sumOf { it.first * typeSize(it.second) }

    /** Makes room for [vertexCount] vertices in the client-side copy ahead of the first draw. */
    fun reserve(vertexCount: Int) {
        val floats = (stride * vertexCount + 3) / 4
        ensureFloats(floats)
        ensureShorts(floats * 2)
    }

    fun setIndices(indices: ShortArray) {
        storedIndices = indices
        indicesDirty = true
    }

    fun upload(indices: ShortArray) = setIndices(indices)

    fun setVertices(vertices: FloatArray) {
        storedFloats = vertices
        storedShorts = null
    }

    fun setVertices(vertices: ShortArray) {
        storedShorts = vertices
        storedFloats = null
    }

    /**
     * Draws [count] indices (of [indices], else of the uploaded ones) or, with no indices at all,
     * [count] vertices, as [mode] primitives. [vertices] (else the ones set before) are uploaded
     * first, their first [length] values.
     */
    @JvmOverloads
    fun draw(vertices: FloatArray?, indices: ShortArray?, mode: Int, count: Int = -1, length: Int = -1) {
        if (vertices != null) {
            storedFloats = vertices
            storedShorts = null
        }
        if (indices != null) setIndices(indices)
        drawStored(mode, count, length)
    }

    @JvmOverloads
    fun draw(vertices: ShortArray, indices: ShortArray?, mode: Int, count: Int = -1, length: Int = -1) {
        storedShorts = vertices
        storedFloats = null
        if (indices != null) setIndices(indices)
        drawStored(mode, count, length)
    }

    /** Draws the first [vertexCount] vertices of [vertices] as one triangle strip. */
    fun draw(vertices: FloatArray, vertexCount: Int) {
        storedFloats = vertices
        storedShorts = null
        drawArrays(GLES20.GL_TRIANGLE_STRIP, vertexCount, vertexCount * stride / 4)
    }

    fun draw(vertices: ShortArray, vertexCount: Int) {
        storedShorts = vertices
        storedFloats = null
        drawArrays(GLES20.GL_TRIANGLE_STRIP, vertexCount, vertexCount * stride / 2)
    }

    /** Adds one triangle strip of [componentCount] floats a vertex, drawn on the next [flush]. */
    fun addVertices(vertices: FloatArray, componentCount: Int) {
        pendingVertices.add(vertices)
        pendingComponents.add(componentCount)
    }

    /** Draws the strips added since the last flush as triangles in one call, and forgets them. */
    fun flush() {
        if (pendingVertices.isEmpty()) return
        var floatCount = 0
        var triangleCount = 0
        for (i in pendingVertices.indices) {
            val n = pendingVertices[i].size / pendingComponents[i]
            floatCount += pendingVertices[i].size
            if (n >= 3) triangleCount += n - 2
        }
        val vertices = FloatArray(floatCount)
        val indices = ShortArray(triangleCount * 3)
        var fi = 0
        var ii = 0
        var base = 0
        for (i in pendingVertices.indices) {
            val data = pendingVertices[i]
            System.arraycopy(data, 0, vertices, fi, data.size)
            fi += data.size
            val n = data.size / pendingComponents[i]
            // Strip triangle k is (k, k+1, k+2), every other one turned so all face the same way.
            for (k in 0 until n - 2) {
                val a = base + k
                if (k % 2 == 0) {
                    indices[ii++] = a.toShort(); indices[ii++] = (a + 1).toShort(); indices[ii++] = (a + 2).toShort()
                } else {
                    indices[ii++] = (a + 1).toShort(); indices[ii++] = a.toShort(); indices[ii++] = (a + 2).toShort()
                }
            }
            base += n
        }
        pendingVertices.clear()
        pendingComponents.clear()
        draw(vertices, indices, GLES20.GL_TRIANGLES)
    }

    /** Deletes the GL buffers; a later draw makes new ones. */
    fun dispose() {
        if (vertexBufferId != 0) GLES20.glDeleteBuffers(1, intArrayOf(vertexBufferId), 0)
        if (indexBufferId != 0) GLES20.glDeleteBuffers(1, intArrayOf(indexBufferId), 0)
        vertexBufferId = 0
        indexBufferId = 0
        indicesDirty = storedIndices != null
    }

    fun release() = dispose()

    fun clear() = dispose()

    private fun drawStored(mode: Int, count: Int, length: Int) {
        val indices = storedIndices
        if (indices == null) {
            val vertexCount = if (count >= 0) count else vertexValueCount() * valueSize() / Math.max(1, stride)
            drawArrays(mode, vertexCount, length)
            return
        }
        if (!uploadVertices(length)) return
        if (indexBufferId == 0) {
            indexBufferId = genBuffer()
            indicesDirty = true
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId)
        if (indicesDirty) {
            val data = ensureIndices(indices.size)
            data.clear()
            data.put(indices)
            data.flip()
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.size * 2, data, GLES20.GL_STATIC_DRAW)
            indicesDirty = false
        }
        bindAttributes()
        GLES20.glDrawElements(mode, if (count >= 0) count else indices.size, GLES20.GL_UNSIGNED_SHORT, 0)
        unbindAttributes()
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    private fun drawArrays(mode: Int, vertexCount: Int, length: Int) {
        if (vertexCount <= 0) return
        if (!uploadVertices(length)) return
        bindAttributes()
        GLES20.glDrawArrays(mode, 0, vertexCount)
        unbindAttributes()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /** Uploads the first [length] values (all with -1) of the current vertex data; false with none. */
    private fun uploadVertices(length: Int): Boolean {
        if (vertexBufferId == 0) vertexBufferId = genBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId)
        val floats = storedFloats
        val shorts = storedShorts
        if (floats != null) {
            val n = if (length >= 0) Math.min(length, floats.size) else floats.size
            val data = ensureFloats(n)
            data.clear()
            data.put(floats, 0, n)
            data.flip()
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, n * 4, data, GLES20.GL_DYNAMIC_DRAW)
            return true
        }
        if (shorts != null) {
            val n = if (length >= 0) Math.min(length, shorts.size) else shorts.size
            val data = ensureShorts(n)
            data.clear()
            data.put(shorts, 0, n)
            data.flip()
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, n * 2, data, GLES20.GL_DYNAMIC_DRAW)
            return true
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        return false
    }

    private fun bindAttributes() {
        val stride = stride
        var offset = 0
        for (i in attributes.indices) {
            val (size, type) = attributes[i]
            GLES20.glEnableVertexAttribArray(i)
            // Bytes are colour channels, read as 0..1.
            GLES20.glVertexAttribPointer(i, size, type, type == GLES20.GL_UNSIGNED_BYTE, stride, offset)
            offset += size * typeSize(type)
        }
    }

    private fun unbindAttributes() {
        for (i in attributes.indices) GLES20.glDisableVertexAttribArray(i)
    }

    private fun vertexValueCount(): Int = storedFloats?.size ?: storedShorts?.size ?: 0

    private fun valueSize(): Int = if (storedFloats != null) 4 else 2

    private fun genBuffer(): Int {
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        return ids[0]
    }

    private fun ensureFloats(n: Int): FloatBuffer {
        val b = floatData
        if (b != null && b.capacity() >= n) return b
        return direct(n * 4).asFloatBuffer().also { floatData = it }
    }

    private fun ensureShorts(n: Int): ShortBuffer {
        val b = shortData
        if (b != null && b.capacity() >= n) return b
        return direct(n * 2).asShortBuffer().also { shortData = it }
    }

    private fun ensureIndices(n: Int): ShortBuffer {
        val b = indexData
        if (b != null && b.capacity() >= n) return b
        return direct(n * 2).asShortBuffer().also { indexData = it }
    }

    private fun direct(bytes: Int): ByteBuffer = ByteBuffer.allocateDirect(Math.max(bytes, 4)).order(ByteOrder.nativeOrder())

    private fun typeSize(type: Int): Int = when (type) {
        GLES20.GL_FLOAT, GLES20.GL_INT, GLES20.GL_UNSIGNED_INT -> 4
        GLES20.GL_UNSIGNED_BYTE, GLES20.GL_BYTE -> 1
        else -> 2 // half float, short
    }
}
