package core

import platform.NativeImageApi
import platform.NativePhysicsApi
import platform.NativeSpineApi

/**
 * The native side of the renderer as one object: image decoding, physics, Spine skeletons, and
 * the flag cloth simulation. RsAndroidNative binds it to the "rslibMp" library; the rest of the
 * code reaches it through FlagSimulator.
 */
interface NativeBridge {
    fun getImage(): NativeImageApi

    fun getPhysics(): NativePhysicsApi

    fun getSpine(): NativeSpineApi

    /**
     * One step of the flag cloth: moves the points in x/y by their velocities vx/vy under the wind,
     * with size, velo and velo_dir describing the springs between them.
     */
    fun flagSimulate(dt: Float, windX: Float, x: FloatArray, y: FloatArray, vx: FloatArray, vy: FloatArray, size: FloatArray, velo: FloatArray, velo_dir: IntArray)

    /** Rebuilds the flag mesh vertices from the simulated points. */
    fun flagUpdateVertices(tension: Float, angleL: Float, x: FloatArray?, y: FloatArray?, size: ShortArray?)
}
