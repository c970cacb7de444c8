/*
 * Wraps the Play Core AppUpdateManager behind the app's AppUpdate abstraction. The install-state
 * listener is registered only when an update flow starts, and it forwards each install status to
 * statusHandler. cancelUpdate, stopListening and a failed flow launch unregister it. Update info
 * is fetched by InfoFetchTask, which reads appUpdateManager, and startUpdateFlow expects that same
 * info back as a GoogleAppUpdateInfo.
 */
package app.lorvario

import android.app.Activity
import android.content.IntentSender
import app.telemetry.CrashReporting
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import appupdate.AppUpdate
import appupdate.AppUpdateTask
import appupdate.UpdateInfo
import app.core.Log2
import v4.AppContext

class GoogleAppUpdate: AppUpdate() {
    val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(AppContext.instance.context)
    private val installStateListener = InstallStateUpdatedListener { state ->
        val status = state.installStatus()
        Log2.log("GoogleAppUpdate.onStateUpdate(), state.status=$status")
        statusHandler.onStatusChanged(status)
    }

    override fun cancelUpdate() {
        // The fixed status 20 is reported before the listener is detached, so observers learn of
        // the cancellation even though no later install states will be forwarded.
        statusHandler.onStatusChanged(20)
        appUpdateManager.unregisterListener(installStateListener)
    }

    override fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    override fun stopListening() {
        appUpdateManager.unregisterListener(installStateListener)
    }

    override fun createInfoTask(): AppUpdateTask {
        return InfoFetchTask(this)
    }

    override fun startUpdateFlow(appUpdateInfo: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int) {
        appUpdateManager.registerListener(installStateListener)
        try {
            // The cast throws ClassCastException for any UpdateInfo that is not a
            // GoogleAppUpdateInfo, such as one not produced by InfoFetchTask.
            appUpdateManager.startUpdateFlowForResult((appUpdateInfo as GoogleAppUpdateInfo).native, updateType, activity, requestCode)
        } catch (e: IntentSender.SendIntentException) {
            Log2.log("Exception...\n$e")
            CrashReporting.instance.log(e)
            // Undo the registration made at the start of this method, since no flow is running to
            // report states.
            appUpdateManager.unregisterListener(installStateListener)
        }
    }
}
