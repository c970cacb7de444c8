/*
 * Callback that passes the outcome of a permission check to the fragment.
 */
package app.debug

import rs.lib.mp.RsError

internal class ErrorCheckCallback(private val fragment: MainFragment) : (Boolean, RsError?) -> Unit {
  override fun invoke(isLocationPermitted: Boolean, err: RsError?) {
    // An error takes priority, and the flag is not read when one is set.
    if (err != null) {
      fragment.handleLoadError(err)
      return
    }
    if (!isLocationPermitted) {
      fragment.openNotificationSettings()
    }
  }
}
