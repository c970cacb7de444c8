/*
 * Every getter here and in SimulatorHolder returns the same NativeBridge, the RsAndroidNative
 * object, fetched lazily on first read.
 */
package app.core

import core.NativeBridge
import rs.lib.android.RsAndroidNative

object FlagSimulator {
  private val simulator: NativeBridge by lazy { RsAndroidNative }

  val native: NativeBridge
    get() = simulator

  val nativeBridge: NativeBridge
    get() = simulator

  @get:JvmName("instance")
  val instance: NativeBridge
    get() = simulator

  @JvmStatic
  fun getInstance(): NativeBridge = simulator

  object SimulatorHolder {
    @JvmStatic
    fun getInstance(): NativeBridge = FlagSimulator.native
  }
}
