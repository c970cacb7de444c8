// Stand-in for Firebase Dynamic Links, which can't be had here: written from the project's
// callers (app.debug.ShareController). There is no link service to ask, so every request for a
// short link fails, and callers share the plain link instead.
package com.google.firebase.dynamiclinks

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}

/** What a failed short link request reports. */
internal fun noLinkService(): Task<ShortDynamicLink> =
    Tasks.forException(IllegalStateException("Dynamic links service is not available"))
