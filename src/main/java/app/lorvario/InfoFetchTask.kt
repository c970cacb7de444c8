/*
 * Fetches update info asynchronously from the manager held by a GoogleAppUpdate, finishing the
 * task with the wrapped info on success or with a generic localized error on failure.
 */
package app.lorvario

import appupdate.AppUpdateTask
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import i18n.Strings
import rs.lib.mp.RsError

class InfoFetchTask(
    private val appUpdate: GoogleAppUpdate
    ): AppUpdateTask() {

    override fun doStart() {
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdate.appUpdateManager.getAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener { updateInfo: AppUpdateInfo ->
            setInfo(GoogleAppUpdateInfo(updateInfo))
            done()
        }
        appUpdateInfoTask.addOnFailureListener {
            // The failure's exception is not passed on, so callers only ever see this generic
            // error.
            errorFinish(RsError("error", Strings.get("Error")))
        }
    }
}
