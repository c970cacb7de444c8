/*
 * Asks the Play in-app review API for a review flow and, if that request succeeds, launches it on
 * the given activity; otherwise it calls onError.
 */
package app.review

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManagerFactory
import app.core.ActivityProvider
import app.core.Log2
import v4.ReviewRequester

class InAppReviewLauncher : ReviewRequester {

    override fun requestReview(activity: Activity, onError: () -> Unit) {
        // The manager is built from the application context, while the passed activity is used
        // only to launch the flow.
        val reviewManager = ReviewManagerFactory.create(ActivityProvider.ActivityContext.appContext())
        reviewManager.requestReviewFlow().addOnCompleteListener {request ->
            Log2.log("reviewFlow success=${request.isSuccessful}")
            if (request.isSuccessful) {
                reviewManager.launchReviewFlow(activity, request.result)
                    .addOnCompleteListener(::onReviewFlowComplete)
            }
            else {
                // onError runs only when the flow request fails; any outcome of the launch step
                // goes to onReviewFlowComplete instead.
                onError()
            }
        }
    }

    // Reached whether or not the review prompt was actually shown to the user
    private fun onReviewFlowComplete(it: Task<Void>) {
        Log2.log("AppReview flow complete")
    }
}
