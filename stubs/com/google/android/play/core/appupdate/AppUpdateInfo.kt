// Stand-in for Play Core's in-app update info, which is not served here: only the members the
// app calls. It always describes "no update available".
package com.google.android.play.core.appupdate

class AppUpdateInfo internal constructor() {
    /** 0: unknown install status. */
    fun installStatus(): Int = 0

    fun isUpdateTypeAllowed(updateType: Int): Boolean = false

    /** 1: update not available. */
    fun updateAvailability(): Int = 1
}
