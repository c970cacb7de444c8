/*
 * Forwards a permission dialog request raised during location search to the fragment.
 */
package app.debug

import viewmodel.PermissionDialogState

internal class PermissionRequestedHandler(private val fragment: MainFragment) : (PermissionDialogState) -> Unit {
  override fun invoke(state: PermissionDialogState) {
    fragment.onLocationSearchPermissionRequested(state)
  }
}
