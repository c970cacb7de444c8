/*
 * Routes a setup result: an error goes to load-error handling and stops there. With no error, a
 * false flag calls takePicture.
 */
package app.debug

import rs.lib.mp.RsError

internal class SetupCompleteCallback(private val fragment: MainFragment) : Function2<Boolean, RsError?, Unit> {
  override fun invoke(success: Boolean, err: RsError?) {
    if (err != null) {
      fragment.handleLoadError(err)
      return
    }
    if (!success) {
      fragment.takePicture()
    }
  }
}
