package appupdate

import android.app.Activity

/**
 * One app store's in-app update: fetches the update info, starts the update flow and reports
 * install status changes to statusHandler.
 */
abstract class AppUpdate {
    fun interface StatusHandler {
        fun onStatusChanged(status: Int)
    }

    /**
     * Receives the install status codes; until one is set they are dropped.
     */
    var statusHandler: StatusHandler = StatusHandler { }

    abstract fun cancelUpdate()

    abstract fun completeUpdate()

    abstract fun stopListening()

    abstract fun createInfoTask(): AppUpdateTask

    abstract fun startUpdateFlow(appUpdateInfo: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int)
}
