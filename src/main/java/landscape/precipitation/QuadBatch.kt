package landscape.precipitation

import android.opengl.GLES20
import gl.particles.CommandBuffer
import gl.particles.GlUtils

// The rain and snow sheets draw their particles alike: each one a textured quad of four vertices
// of x, y, tx, ty, all quads in one alpha-blended draw.

/** A buffer whose attributes match the 4 floats per vertex that [putQuadVertex] writes. */
internal fun quadBuffer(): CommandBuffer {
    val buffer = CommandBuffer()
    buffer.attributes.add(Pair(2, GlUtils.floatType)) // x, y
    buffer.attributes.add(Pair(2, GlUtils.floatType)) // tx, ty
    return buffer
}

/** The indices of [count] quads of four vertices each. */
internal fun quadIndices(count: Int): ShortArray {
    val indices = ShortArray(count * 6)
    var ii = 0
    for (q in 0 until count) {
        val v = q * 4
        // Two triangles per quad: (0,1,2) and (1,3,2).
        indices[ii++] = v.toShort()
        indices[ii++] = (v + 1).toShort()
        indices[ii++] = (v + 2).toShort()
        indices[ii++] = (v + 1).toShort()
        indices[ii++] = (v + 3).toShort()
        indices[ii++] = (v + 2).toShort()
    }
    return indices
}

internal fun putQuadVertex(vertices: FloatArray, index: Int, x: Float, y: Float, tx: Float, ty: Float): Int {
    vertices[index] = x
    vertices[index + 1] = y
    vertices[index + 2] = tx
    vertices[index + 3] = ty
    return index + 4
}

/** Draws the quads over what is below them, blended by their alpha. */
internal fun drawQuads(buffer: CommandBuffer, vertices: FloatArray, indices: ShortArray) {
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    buffer.draw(vertices, indices, GLES20.GL_TRIANGLES)
}
