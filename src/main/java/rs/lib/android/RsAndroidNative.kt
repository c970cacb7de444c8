/*
 * A singleton NativeBridge backed by the native library "rslibMp". It hands out the image, spine
 * and physics singletons and declares the JNI entry points for texture loading, GL buffer upload
 * and flag simulation. loadLibrary has to run before any external function here is called, or the
 * JVM cannot link them.
 */
package rs.lib.android

import android.content.Context
import app.log3.AppLog
import core.NativeBridge
import com.getkeepsafe.relinker.ReLinker

object RsAndroidNative: NativeBridge {
    /**
     * Each of these is fetched once when the object is first initialized, and the getters below
     * return that same instance.
     */
    private val image = RsAndroidNativeImage.INSTANCE
    private val spine = RsAndroidNativeSpine.INSTANCE
    private val physics = RsAndroidNativePhysics.INSTANCE

    override fun getImage() = image

    override fun getPhysics() = physics

    override fun getSpine() = spine

    /**
     * If the system load fails, loading is retried through ReLinker, with LoadFailureCallback logging
     * the error. This always returns true, even when both attempts fail.
     */
    fun loadLibrary(context: Context): Boolean {
        try {
            System.loadLibrary("rslibMp")
        } catch (e: UnsatisfiedLinkError) {
            // The fallback receives the first UnsatisfiedLinkError, so a later failure reports
            // that original error.
            ReLinker.loadLibrary(context, "rslibMp", LoadFailureCallback("rslibMp", e))
        }
        return true
    }

    external fun onTextureLoad(
        glsurfaceIndex: Int,
        texWidth: Int,
        texHeight: Int,
        userData: Int
    )

    external fun glBufferDataF(
        target: Int,
        size: Long,
        data: FloatArray?,
        usage: Int)

    external fun glBufferDataS(
        target: Int,
        size: Long,
        data: ShortArray?,
        usage: Int)

    external override fun flagSimulate(dt: Float, windX: Float, x: FloatArray, y: FloatArray, vx: FloatArray, vy: FloatArray, size: FloatArray, velo: FloatArray, velo_dir: IntArray)

    external override fun flagUpdateVertices(tension: Float, angleL: Float, x: FloatArray?, y: FloatArray?, size: ShortArray?)

    /**
     * Acts only on failure; success does nothing.
     */
    class LoadFailureCallback(private val name: String, private val error: UnsatisfiedLinkError) : ReLinker.LoadListener {
        override fun success() {
        }

        override fun failure(t: Throwable) {
            // Logs the message of the first System.loadLibrary error, not the ReLinker throwable
            // t.
            AppLog.error(this.name + ": " + this.error.message)
        }
    }


}
