/*
 * Passes a location permission result to the callback held in the dialog state, after marking
 * whether it was granted.
 */
package app.debug

import app.activity.LocationPermissionCallback
import app.storage.PermissionCallback
import permissions.PermissionUtils
import viewmodel.PermissionDialogState

class LocationPermissionResultCallback internal constructor(private val state: PermissionDialogState) : PermissionCallback() {
  override fun onResult(grantResults: IntArray) {
    var callback = (state.callback as LocationPermissionCallback)
    // An empty result array counts as not granted.
    callback.setGranted(grantResults.isNotEmpty()
      && PermissionUtils.isAllGranted(grantResults))
    callback.onResult(grantResults)
  }
}
