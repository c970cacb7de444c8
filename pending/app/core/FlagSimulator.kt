package app.core

import rs.lib.android.RsAndroidNative

object FlagSimulator {
  /**
   * Resolved on first access; native always returns that same object.
   */
  private val simulator: GrandpaController by lazy { RsAndroidNative }

  val native: GrandpaController
    get() = simulator
}
