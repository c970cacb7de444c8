// Stand-in for Play Core's in-app update manager, which is not served here: only the members the
// app calls. It reports that no update is available and never starts an update flow.
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.InstallStateUpdatedListener

class AppUpdateManager internal constructor() {
    fun getAppUpdateInfo(): Task<AppUpdateInfo> = Tasks.forResult(AppUpdateInfo())

    fun registerListener(listener: InstallStateUpdatedListener) {
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
    }

    fun completeUpdate(): Task<Void> = Tasks.forResult(null)

    /** Returns false: no flow is started. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int): Boolean = false
}
