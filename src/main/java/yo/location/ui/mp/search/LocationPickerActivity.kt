/*
 * Hosts a picker-mode location search fragment and returns the chosen location to the caller. The
 * fragment's view model drives the activity. Action event 13 starts speech recognition through
 * activityResultController, and the result is routed back to the fragment. The result flag records
 * a non-home pick as recent, returns its id and finishes. activityResultController is created in
 * initHostContent, and because it is lateinit any earlier use throws.
 */
package yo.location.ui.mp.search

import listitems.SelectionResult
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.activity.ActivityResultController
import app.activity.BaseHostActivity
import app.android.IntentFactory
import app.permission.LayoutIds
import app.permission.ViewIds
import navigation.ActionEvent
import yo.lib.mp.model.YoModel

class LocationPickerActivity : BaseHostActivity(YoModel.buildAsyncAccess(), ViewIds.locationPickerContent) {

    private lateinit var activityResultController: ActivityResultController

    override fun handleBack() {
        // The fragment handles back first; the default back runs only when there is no fragment or
        // the fragment does not consume it.
        val locationSearchFragment = currentFragment as LocationSearchFragment?
        if (locationSearchFragment == null || !locationSearchFragment.onBackPressed()) {
            super.onBackPressed()
        }
        // The transition is suppressed in both cases, including when the fragment consumed back.
        overridePendingTransition(0, 0)
    }

    override fun initHostContent(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.locationPickerActivity)
        activityResultController = ActivityResultController()
    }

    override fun createFragment(savedInstanceState: Bundle?): LocationSearchFragment {
        val fragment = LocationSearchFragment.newPickerInstance()
        fragment.viewModel.actionEvents.listen { onSearchEvent(it as ActionEvent) }
        fragment.viewModel.resultFlag.listen { value ->
            val picked = value as SelectionResult
            addRecentLocation(picked.locationId, picked.isHome)
            val intent = Intent()
            // Home picks return the marker "#home" instead of their own id.
            intent.putExtra("locationId", if (picked.isHome) "#home" else picked.locationId)
            setResult(RESULT_OK, intent)
            // An empty id replaces the OK result with a cancel that carries no intent, so the
            // caller gets no locationId.
            if (TextUtils.isEmpty(picked.locationId)) {
                setResult(RESULT_CANCELED)
            }
            finish()
            overridePendingTransition(0, 0)
        }
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The controller gets the first chance; super runs only when the controller does not
        // handle the request.
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onSearchEvent(event: ActionEvent) {
        if (event.id == 13) {
            val intent = IntentFactory.speechRecognizerIntent()
            // The recognizer's result goes to the fragment under the same request code 13 that
            // triggered it.
            activityResultController.resultEvent.listen { r ->
                val result = r as ActivityResultController.ActivityResult
                (currentFragment as LocationSearchFragment?)?.onActivityResult(13, result.resultCode, result.data)
            }
            activityResultController.startForActivity(this, intent)
        }
    }

    private fun addRecentLocation(locationId: String?, isHome: Boolean) {
        // Null or empty ids and home picks are never added to the recents.
        if (locationId.isNullOrEmpty()) return
        if (isHome) {
            return
        }
        val manager = YoModel.locationManager
        // An id that is already recent returns early, so apply runs only after a real addition.
        if (manager.hasRecent(locationId)) return
        manager.addRecentAndPurgeOld(locationId)
        manager.apply()
    }

    companion object
}
