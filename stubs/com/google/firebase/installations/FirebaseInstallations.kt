// Stand-in for Firebase Installations, which can't be had here: written from the project's
// callers (app.startup.ClientIdTask). There is no service to give an installation id, so the id
// task fails and callers take their own fallback.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseInstallations private constructor() {
    fun getId(): Task<String> = Tasks.forException(IllegalStateException("Firebase Installations is not available"))

    companion object {
        private val shared by lazy { FirebaseInstallations() }

        @JvmStatic
        fun getInstance(): FirebaseInstallations = shared
    }
}
