/*
 * Float-array matrix math: 2D affine transforms kept in the first six slots of a row-major 3x3
 * array, plus 4x4 identity, multiply and transpose; affine helpers edit their array in place.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared pure matrix helpers.
 */
object MatrixOps {
    fun createIdentity3() = floatArrayOf(
        1f, 0f, 0f,
        0f, 1f, 0f,
        0f, 0f, 1f
    )

    fun createIdentity4() = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * Resets only the six affine slots; indices 6 to 8 keep whatever they held.
     */
    fun setIdentity(m: FloatArray) {
        m[0] = 1f
        m[3] = 0f
        m[1] = 0f
        m[4] = 1f
        m[2] = 0f
        m[5] = 0f
    }

    /**
     * Column-major product lhs × rhs, one rhs column at a time; each rhs column is copied to
     * locals first, so result may be rhs but not lhs, which is reread after earlier columns are
     * written.
     */
    fun multiply(result: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        for (i in 0..3) {
            val r0 = rhs[i * 4 + 0]
            val r1 = rhs[i * 4 + 1]
            val r2 = rhs[i * 4 + 2]
            val r3 = rhs[i * 4 + 3]
            result[i * 4 + 0] = lhs[0] * r0 + lhs[4] * r1 + lhs[8] * r2 + lhs[12] * r3
            result[i * 4 + 1] = lhs[1] * r0 + lhs[5] * r1 + lhs[9] * r2 + lhs[13] * r3
            result[i * 4 + 2] = lhs[2] * r0 + lhs[6] * r1 + lhs[10] * r2 + lhs[14] * r3
            result[i * 4 + 3] = lhs[3] * r0 + lhs[7] * r1 + lhs[11] * r2 + lhs[15] * r3
        }
    }

    /**
     * Left-multiplies by a rotation, so translation turns too: from identity, sin 1 and cos 0 give
     * a 0, b 1, c -1, d 0, sending (1,0) to (0,1).
     */
    fun rotate(m: FloatArray, sin: Float, cos: Float) {
        val a = m[0]
        val d = m[3]
        val b = m[1]
        val e = m[4]
        val c = m[2]
        val f = m[5]

        m[0] = a * cos - d * sin
        m[3] = a * sin + d * cos
        m[1] = b * cos - e * sin
        m[4] = b * sin + e * cos
        m[2] = c * cos - f * sin
        m[5] = c * sin + f * cos
    }

    /**
     * Scales the whole first row, tx included, by scaleX and the second row by scaleY.
     */
    fun scale(m: FloatArray, scaleX: Float, scaleY: Float) {
        m[0] = m[0] * scaleX
        m[3] = m[3] * scaleY
        m[1] = m[1] * scaleX
        m[4] = m[4] * scaleY
        m[2] = m[2] * scaleX
        m[5] = m[5] * scaleY
    }

    /**
     * Row 0 holds a, c, tx and row 1 holds b, d, ty, so b lands at index 3 and c at index 1.
     */
    fun setValues(
        m: FloatArray,
        a: Float,
        b: Float,
        c: Float,
        d: Float,
        tx: Float,
        ty: Float
    ) {
        m[0] = a
        m[3] = b
        m[1] = c
        m[4] = d
        m[2] = tx
        m[5] = ty
    }

    /**
     * Angles are radians; the current values are left-multiplied by [[cosY, -sinX], [sinY, cosX]].
     */
    fun skew(m: FloatArray, angleX: Float, angleY: Float) {
        val sinX = sin(angleX)
        val cosX = cos(angleX)
        val sinY = sin(angleY)
        val cosY = cos(angleY)

        val a = m[0]
        val d = m[3]
        val b = m[1]
        val e = m[4]
        val c = m[2]
        val f = m[5]

        setValues(
            m,
            a * cosY - d * sinX,
            a * sinY + d * cosX,
            b * cosY - e * sinX,
            b * sinY + e * cosX,
            c * cosY - f * sinX,
            c * sinY + f * cosX
        )
    }

    /**
     * Output stays row-major, with tx and ty at indices 3 and 7 and identity in z; mat3 slots 6 to
     * 8 are never read.
     */
    fun toMatrix4(mat3: FloatArray, mat4: FloatArray) {
        mat4[15] = 1f
        mat4[14] = 0f
        mat4[13] = 0f
        mat4[12] = 0f
        mat4[11] = 0f
        mat4[10] = 1f
        mat4[9] = 0f
        mat4[8] = 0f
        mat4[7] = mat3[5]
        mat4[6] = 0f
        mat4[5] = mat3[4]
        mat4[4] = mat3[3]
        mat4[3] = mat3[2]
        mat4[2] = 0f
        mat4[1] = mat3[1]
        mat4[0] = mat3[0]
    }

    fun translate(m: FloatArray, tx: Float, ty: Float) {
        m[2] += tx
        m[5] += ty
    }

    /**
     * The source and destination ranges must not overlap, since entries are overwritten as the
     * loop runs.
     */
    fun transpose(mTrans: FloatArray, dstOffset: Int, m: FloatArray, srcOffset: Int) {
        for (i in 0..3) {
            val row = i * 4 + srcOffset
            mTrans[i + dstOffset] = m[row]
            mTrans[i + 4 + dstOffset] = m[row + 1]
            mTrans[i + 8 + dstOffset] = m[row + 2]
            mTrans[i + 12 + dstOffset] = m[row + 3]
        }
    }

}
