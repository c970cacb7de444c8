package v4

import android.app.Activity

/**
 * Asks the app store to show its in-app review prompt over [activity]; [onError] runs when the
 * prompt can't be requested.
 */
interface ReviewRequester {
    fun requestReview(activity: Activity, onError: () -> Unit)
}
