/*
 * Runs in-app update sessions through updateManager and reports their outcome to one callback.
 * startUpdateSession stores the callback and starts an info task, whose InfoTaskListener checks
 * availability and the allowed type before startUpdateFlow saves pendingUpdateType and updateInfo
 * and routes status codes to listener. The activity result comes back through onUpdateComplete,
 * which reports to the callback or restarts a cancelled type 1 flow. installFinishCallback runs
 * the same info task with no callback, so it only shows the restart dialog or starts a type 1
 * flow. Every path that invokes resultCallback clears it afterwards, and each one throws if it is
 * already null.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import app.core.logInfo
import app.core.logSevere
import i18n.Strings
import app.resources2.IconIds
import app.startup.Host
import app.telemetry.Analytics
import appupdate.UpdateInfo as CycleController
import appupdate.AppUpdateTask as UpdateInfoTask
import appupdate.AppUpdate as UpdateManager
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import java.util.Locale
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

class AppUpdateController(private val fragment: MainFragment) {
    /**
     * The info of the flow in progress, kept so onUpdateComplete can restart that flow after a
     * cancel.
     */
    private var updateInfo: CycleController? = null

    private val updateManager: UpdateManager

    private var resultCallback: ((RsError?) -> Unit)? = null
    /**
     * Set by dispose; it only stops showRestartDialog from opening a dialog.
     */
    private var disposed = false

    init {
        logInfo("AppUpdateController()")
        val provider = Host.stationSearchController
        updateManager = Host.platformFactory.createRadarProvider()
    }

    /**
     * Receives the status codes of a running flow through statusHandler, which startUpdateFlow
     * installs.
     */
    private val listener = object : ObjectEventListener<Int> {
        override fun onEvent(event: Int) {
            // Status 5 ends the session with an error and clears the flow state; it throws if no
            // callback is waiting.
            if (event == 5) {
                if (resultCallback == null) throw IllegalStateException("Required value was null.")
                resultCallback?.invoke(RsError("error", Strings.localize("Error")))
                pendingUpdateType = -1
                updateInfo = null
                resultCallback = null
            }
            if (event == 11) {
                showRestartDialog()
            }

            // Status 20 swaps in an empty handler, so later statuses no longer reach this
            // listener.
            if (event == 20) {
                updateManager.statusHandler = UpdateManager.StatusHandler { }
            }
        }
    }

    private fun showRestartDialog() {
        if (disposed) return
        // requireActivity throws if the fragment is detached, which is why disposed is checked
        // first.
        val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(fragment.requireActivity())
        alertBuilder.setMessage(Strings.localize("YoWindow update has just been downloaded."))
        alertBuilder.setIcon(IconIds.dialogIcon)
        val restartButtonLabel = Strings.localize("Restart").uppercase(Locale.ROOT)
        alertBuilder.setPositiveButton(restartButtonLabel) { dialog, which -> onRestartClicked(dialog, which) }
        val dialog: Dialog = alertBuilder.create()
        // The dialog also dismisses after Restart is tapped, so the fragment is notified on both
        // paths.
        dialog.setOnDismissListener { onRestartDismissed(it) }
        dialog.show()
    }

    private fun onRestartClicked(dialogInterface: DialogInterface, i: Int) {
        updateManager.completeUpdate()
    }

    private fun onRestartDismissed(dialogInterface: DialogInterface) {
        fragment.onAfterNativePopupClosed2()
    }

    private fun startUpdateFlow(info: CycleController, updateType: Int) {
        logInfo("AppUpdateController.startUpdateFlow(), updateType=" + updateType)
        Analytics.logEvent("app_update_start_flow")
        // Saved before the flow starts, because onUpdateComplete reads them when the activity
        // result comes back.
        pendingUpdateType = updateType
        this.updateInfo = info
        val host = fragment.requireActivity()
        updateManager.statusHandler = UpdateManager.StatusHandler { listener.onEvent(it) }
        logInfo("Before startUpdateFlowForResult()")
        // 18 is the request code for the update flow result
        updateManager.startUpdateFlow(info, updateType, host, 18)
    }


    fun dispose() {
        disposed = true
        logInfo("AppUpdateController.dispose()")
        // After this call, statuses are no longer heard and any pending restart dialog is
        // suppressed by disposed.
        updateManager.stopListening()
    }

    fun installFinishCallback() {
        val task = updateManager.createInfoTask()
        task.onFinishCallback = FinishListener(task, this)
        task.start()
    }

    class FinishListener(private val task: UpdateInfoTask, private val controller: AppUpdateController) : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A failed task is dropped silently, and nothing runs for one store value.
            if (!task.isSuccess) return
            if (YoModel.store == Store.HUAWEI) return
            val info = task.result
            if (info == null) throw IllegalStateException("Required value was null.")
            // Both checks can pass for one result, showing the restart dialog and also starting a
            // type 1 flow.
            if (info.installStatus() == 11) {
                controller.showRestartDialog()
            }
            if (info.updateAvailability() == 3) {
                controller.startUpdateFlow(info, 1)
                return
            }
        }
    }


    /**
     * -1 means no flow is running; startUpdateFlow sets it, and every end of a session resets it.
     */
    private var pendingUpdateType = -1

    /**
     * Takes the activity result code; it throws unless startUpdateFlow saved updateInfo first.
     */
    fun onUpdateComplete(activityResult: Int) {
        logInfo("AppUpdateController.onUpdateComplete()")
        val host = fragment.activity
        this.updateManager.cancelUpdate()
        val requestedUpdateType = pendingUpdateType
        val updateInfo1 = updateInfo
        if (updateInfo1 == null) throw IllegalStateException("Required value was null.")
        pendingUpdateType = -1
        updateInfo = null

        // The callback is skipped only when a type 1 flow was cancelled, because that flow
        // restarts and the session stays open. For example, RESULT_CANCELED with type 0 reports an
        // error, while with type 1 it restarts with updateInfo1.
        if (activityResult != Activity.RESULT_CANCELED || requestedUpdateType != 1) {
            if (this.resultCallback == null) throw IllegalStateException("Required value was null.")
            // A successful update ends the session with no error.
            this.resultCallback?.invoke(if (activityResult == Activity.RESULT_OK) null else RsError("error", Strings.localize("Error")))
            resultCallback = null
        }

        if (activityResult == Activity.RESULT_OK) {
            logInfo("ok")
            Toast.makeText(host, "App update complete ok", Toast.LENGTH_LONG).show()
            Analytics.logEvent("app_update_success")
            return
        }

        when (activityResult) {
            Activity.RESULT_CANCELED -> {
                logInfo("Activity.RESULT_CANCELED")
                Analytics.logEvent("app_update_cancelled")
                if (requestedUpdateType == 1) {
                    startUpdateFlow(updateInfo1, requestedUpdateType)
                }
            }
            1 -> {
                logInfo("ActivityResult.RESULT_IN_APP_UPDATE_FAILED")
                Analytics.logEvent("app_update_failed")
            }

            else -> {
                logInfo("Unexpected resultCode=$activityResult")
            }

        }

        // Every result other than RESULT_OK reaches this error toast, including a cancel.
        Toast.makeText(host, "App update error, resultCode=$activityResult", Toast.LENGTH_LONG).show()
    }

    companion object {
        fun showUpdateRequiredDialog(fragment: MainFragment) {
            val title = Strings.localize("Download new version!")
            val message = Strings.localize("You need to update YoWindow")
            val alertBuilder = AlertDialog.Builder(fragment.activity)
            alertBuilder.setMessage(message)
                    .setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title)
                    .setPositiveButton(Strings.localize("Update"), null)
            // This later call overrides the earlier setCancelable(true), so back and outside taps
            // do not close the dialog.
            alertBuilder.setCancelable(false)
            val dialog = alertBuilder.create()
            dialog.show()
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // The button gets its own listener after show(), since getButton only returns it once
            // the dialog is shown; tapping then opens the store page but leaves the dialog open.
            button.setOnClickListener {
                openStoreRatePage(fragment, it)
            }
        }

        private fun openStoreRatePage(fragment: MainFragment, it: View) {
            val host = fragment.requireActivity()
            YoModelHelper.openStoreRatePage(host)
        }
    }

    /**
     * A new call replaces any earlier callback, which is then never invoked.
     */
    fun startUpdateSession(updateType: Int, callback: ((RsError?) -> Unit)?) {
        logInfo("AppUpdateController.startUpdateSession(), updateType=$updateType")
        this.resultCallback = callback
        val store = YoModel.store
        val huawei = store === Store.HUAWEI
        val task = this.updateManager.createInfoTask()
        task.onFinishCallback = InfoTaskListener(task, this, updateType)
        task.start()
    }

    class InfoTaskListener(private val task: UpdateInfoTask, private val controller: AppUpdateController, private val updateType: Int) : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!task.isSuccess) return
            val info = task.result
            if (info == null) throw IllegalStateException("Required value was null.")
            // Any availability other than 2 ends the session with an error before a flow is tried.
            if (info.updateAvailability() != 2) {
                logInfo("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.updateAvailability())
                if (controller.resultCallback == null) throw IllegalStateException("Required value was null.")
                controller.resultCallback?.invoke(RsError("error", Strings.localize("Error")))
                controller.resultCallback = null
                return
            }
            if (!info.isUpdateTypeAllowed(updateType)) {
                logSevere("Update type is not allowed, updateType=$updateType")
                if (controller.resultCallback == null) throw IllegalStateException("Required value was null.")
                controller.resultCallback?.invoke(RsError("error", Strings.localize("Error")))
                controller.resultCallback = null
                return
            }
            // For that one store value no flow starts, and the callback stays set without being
            // invoked.
            if (YoModel.store != Store.HUAWEI) {
                controller.startUpdateFlow(info, updateType)
            }
        }
    }
}
