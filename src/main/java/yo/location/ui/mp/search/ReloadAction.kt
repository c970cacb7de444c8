/*
 * Location-denied dialog whose openSettings action is handed to the search view model's
 * permission-denied handler.
 */
package yo.location.ui.mp.search

import androidx.fragment.app.FragmentActivity
import app.permission.LocationDeniedDialog

class ReloadAction internal constructor(private val fragment: LocationSearchFragment, context: FragmentActivity) :
    LocationDeniedDialog(context) {
    override fun openSettings() {
        fragment.viewModel.onPermissionDeniedClick()
    }
}
