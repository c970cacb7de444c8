// Stand-in for Firebase Cloud Messaging's entry point (firebase-messaging is not available to this
// build). Written from its caller (Host, which logs the registration token in debug mode). No
// messaging service is reachable, so the token request always fails.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forException(IllegalStateException("Firebase messaging is not available"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
