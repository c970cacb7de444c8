package app.core

import rs.lib.android.RsAndroidNative

object FlagSimulator {
  /**
   * Resolved on first access; native always returns that same object.
   */
  private val simulator: GrandpaController by lazy { RsAndroidNative }

  val native: GrandpaController
    get() = simulator

  val nativeBridge: GrandpaController
    get() = simulator

  @get:JvmName("instance")
  val instance: GrandpaController
    get() = simulator

  @JvmStatic
  fun getInstance(): GrandpaController = simulator

  object SimulatorHolder {
    @JvmStatic
    fun getInstance(): GrandpaController = FlagSimulator.native
  }
}
