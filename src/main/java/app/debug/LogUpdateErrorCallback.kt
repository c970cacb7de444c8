/*
 * Update callback that only logs that it was called and ignores the error.
 */
package app.debug

import app.core.Log2
import rs.lib.mp.RsError

internal object LogUpdateErrorCallback : (RsError?) -> Unit {
  override fun invoke(error: RsError?) {
    Log2.info("testAppUpdate(), callback")
  }
}
