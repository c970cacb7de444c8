// Stand-in for Firebase Installations: its server, and the Firebase project options that the real
// library needs before it starts (the build's google-services values), can't be had here. No
// installation service is reachable, so every id request fails and the caller takes its own fallback.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseInstallations private constructor() {
    fun getId(): Task<String> = Tasks.forException(IOException("No installations service is reachable"))

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}
