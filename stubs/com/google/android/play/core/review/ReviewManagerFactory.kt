// Stand-in for the Play in-app review service, which can't be had here: written from the
// project's caller (app.review.InAppReviewLauncher). No review flow is available, so every
// request fails and the caller takes its error path.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** What a granted request hands to [ReviewManager.launchReviewFlow]; never granted here. */
class ReviewInfo private constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> =
        Tasks.forException(UnsupportedOperationException("in-app review is not available"))

    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void> =
        Tasks.forException(UnsupportedOperationException("in-app review is not available"))
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager()
}
