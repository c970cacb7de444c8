package core

import rs.lib.android.RsAndroidNativePhysics

/**
 * Gives the stage the physics simulator that it steps once a frame: the native physics binding.
 */
object SimulatorHolder {
    @JvmStatic
    val instance: SimulatorHolder
        get() = this

    val simulator: RsAndroidNativePhysics
        get() = RsAndroidNativePhysics.INSTANCE
}
