package common

import android.app.Activity
import androidx.fragment.app.Fragment
import app.activity.ActivityResultController
import app.activity.Screen
import app.base2.LandscapeIntents
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

/**
 * Takes the user through buying the full version from a screen: it opens the full-version offer
 * for a result through [resultController] and dispatches [onFinish] once, with [Result.OK] when
 * the offer screen reports a purchase and [Result.CANCELLED] otherwise.
 */
class PurchaseFlow(private val fragment: Fragment, private val resultController: ActivityResultController) {
    enum class Result { OK, CANCELLED }

    @JvmField
    val onFinish = EventDispatcher()

    fun start(screen: Screen) {
        resultController.registerListener(REQUEST_CODE, ObjectEventListener<ActivityResultController.ActivityResult> { result ->
            val purchased = result.resultCode == Activity.RESULT_OK
            onFinish.dispatch(if (purchased) Result.OK else Result.CANCELLED)
        })
        val intent = LandscapeIntents.fullVersionOfferIntent(fragment.requireContext(), 0, false, false)
        resultController.startForFragment(REQUEST_CODE, fragment, intent)
    }

    companion object {
        /** The request code the organizer's purchase flow starts the offer with. */
        const val REQUEST_CODE = 15
    }
}
