/*
 * Supplies GL pixel-type constants, a standard alpha-blend setup and logging of pending GL errors.
 */
package gl.particles

import android.opengl.GLES20
import android.opengl.GLU
import app.core.Log2

object GlUtils {

    private val FLOAT_TYPE = GLES20.GL_FLOAT
    // GL_HALF_FLOAT_OES
    private val HALF_FLOAT_TYPE = 36193
    private val UNSIGNED_BYTE_TYPE = GLES20.GL_UNSIGNED_BYTE

    val floatType: Int
        get() = FLOAT_TYPE

    val halfFloatType: Int
        get() = HALF_FLOAT_TYPE

    val byteType: Int
        get() = UNSIGNED_BYTE_TYPE

    // Call forms used by Kotlin callers; the JVM names differ from the property getters above.
    @JvmName("floatTypeValue")
    fun getFloatType(): Int = FLOAT_TYPE

    @JvmName("halfFloatTypeValue")
    fun getHalfFloatType(): Int = HALF_FLOAT_TYPE

    @JvmName("byteTypeValue")
    fun getByteType(): Int = UNSIGNED_BYTE_TYPE

    /**
     * Turns on blending with the usual non-premultiplied alpha function.
     */
    fun enableAlphaBlend() {
        // Blend state stays enabled until some caller disables it.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    @JvmStatic
    fun checkGlError(text: String) {
        // glGetError returns and clears one recorded error per call, so any other pending errors
        // remain for the next check.
        val glGetError = GLES20.glGetError()
        if (glGetError != 0) Log2.error("$text, glError ${errorString(glGetError)}")
    }

    private fun errorString(code: Int): String {
        // The result is the decimal code, followed by GLU's description in quotes when GLU returns
        // a non-empty one.
        var s = "" + code
        val errorString = GLU.gluErrorString(code)
        if (errorString != null && "" != errorString) {
            s += " \"$errorString\""
        }
        return s
    }
}
