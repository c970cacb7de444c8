/*
 * Leads the user through granting storage access for landscapes. start records the mode, then
 * reports OK at once if storage is already initialized outside debug mode; otherwise it shows an
 * explanation dialog. The dialog's Next button opens the system folder picker through the result
 * controller, and cancelling the dialog reports CANCELLED. A failed pick, or a result without a
 * folder URI, shows the dialog again, so the loop ends only in success or cancel. Each outcome
 * reaches callers as a StorageResult on resultEvent. dispose detaches both the picker listener and
 * those callers.
 */
package app.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import app.android.IntentFactory
import app.core.DebugFlags
import app.core.Log2
import app.image.Checks
import app.resources2.IconIds
import app.resources2.MenuIds
import app.resources2.ViewIds
import app.util2.AppInitializer
import i18n.Strings
import java.lang.ref.WeakReference
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.storage.YoStorage

class StoragePermissionWizard(host: Fragment, private val resultController: ActivityResultController) {
    @JvmField
    val resultEvent: EventDispatcher = EventDispatcher()

    /**
     * Cleared once storage is granted or already set up. In migration mode the user's checkbox
     * also controls it.
     */
    private var showAgain = true
    /**
     * Set by start and read by showDialog, so start must run before any dialog is shown.
     */
    private lateinit var mode: Screen
    private lateinit var dialog: AlertDialog
    /**
     * Held weakly so that the wizard does not keep the fragment alive. If the host is gone,
     * requestPermission launches nothing and showDialog returns.
     */
    private val hostRef: WeakReference<Fragment>
    private val resultListener: ObjectEventListener<ActivityResultController.ActivityResult>

    enum class StorageResult(val code: Int) {
        OK(1),
        CANCELLED(2);
    }

    init {
        hostRef = WeakReference(host)

        resultListener = object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(e: ActivityResultController.ActivityResult) {
                val result: ActivityResultController.ActivityResult = e
                // Any failed or empty pick brings the explanation back instead of finishing.
                if (!result.success) {
                    showDialog()
                    return
                }
                var data = result.data
                var treeUri: Uri? = data?.data
                if (treeUri == null) {
                    showDialog()
                    return
                }

                // The picked folder's URI is handed to landscape storage as a string before OK is
                // reported.
                YoStorage.landscapeStorageAccess.initializeWithUri(treeUri.toString())

                showAgain = false
                finish(StorageResult.OK)
            }
        }
    }

    /**
     * All three messages end with the same prompt about the next step; they differ only in the
     * reason given.
     */
    private fun buildMessage(mode: Screen): StringBuilder {
        return when (mode) {
            Screen.SAVE_LANDSCAPE -> {
                val buf = StringBuilder()
                buf.append(Strings.localize("YoWindow needs an access to the Storage to save the landscape."))
                buf.append(" ")
                buf.append(Strings.localize("Please grant a permission to access the Storage at the next step."))
                buf
            }
            Screen.MIGRATION -> {
                val buf = StringBuilder()
                buf.append(Strings.localize("The landscapes, that you have made, could be lost."))
                buf.append(" ")
                buf.append(Strings.localize("YoWindow needs an access to the Storage to preserve the landscapes."))
                buf.append(" ")
                buf.append(Strings.localize("Please grant a permission to access the Storage at the next step."))
                buf
            }
            Screen.RESTORATION -> {
                val buf = StringBuilder()
                buf.append(Strings.localize("YoWindow needs an access to the Storage to restore the landscapes."))
                buf.append(" ")
                buf.append(Strings.localize("Please grant a permission to access the Storage at the next step."))
                buf
            }
        }
    }

    private fun finish(result: StorageResult) {
        Log2.logToOutputs(
            "StoragePermissionWizard",
            "finish: showAgain=" + showAgain + ", result=" + result
        )
        resultEvent.fire(result)
    }

    private fun requestPermission() {
        // Registered as a once listener before the picker launches, so each press of Next
        // registers it again.
        resultController.resultEvent.addOnceListener(resultListener)
        val intent = IntentFactory.openDocumentTreeIntent()
        val host = hostRef.get() ?: return
        resultController.startWithDefaultCode(host, intent)
    }

    private fun showDialog() {
        val title = Strings.localize("Storage")
        val fragment = hostRef.get()
        val activity = fragment?.activity

        // Checks flags a missing activity, and the method then returns without showing a dialog.
        Checks.assertNotNull(activity, "Activity null")
        if (activity == null) return

        val message: StringBuilder = buildMessage(mode)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(IconIds.icon07)
        val view = View.inflate(activity, MenuIds.menu01, null)
        builder.setView(view)
        val checkbox = view.findViewById<CheckBox>(ViewIds.view03)
        // The checkbox is visible only in migration mode.
        checkbox.visibility = if (this.mode === Screen.MIGRATION) View.VISIBLE else View.GONE

        // Only while showAgain is true does the box start checked and update showAgain as the user
        // toggles it.
        if (showAgain) {
            checkbox.isChecked = true
            checkbox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                this.showAgain = checkbox.isChecked
            }
            checkbox.text = Strings.localize("Remind Me Later")
        }
        builder.setCancelable(true)
        builder.setPositiveButton(Strings.localize("Next")) { dialog: DialogInterface?, which: Int ->
            this.requestPermission()
        }
        // Back or a touch outside cancels the dialog, which ends the wizard with CANCELLED.
        builder.setOnCancelListener { e: DialogInterface? -> this.cancel() }
        dialog = builder.create()
        dialog.show()
    }

    fun cancel() {
        Log2.logToOutputs("StoragePermissionWizard", "cancel")
        dialog.cancel()
        finish(StorageResult.CANCELLED)
    }

    /** Stops listening: no picker result and no later result event reach the listeners. */
    fun dispose() {
        resultController.resultEvent.removeListener(resultListener)
        resultEvent.removeAll()
    }

    fun isShowAgain(): Boolean {
        return showAgain
    }

    fun start(mode: Screen) {
        AppInitializer.flushLogs()
        this.mode = mode
        Log2.logToOutputs("StoragePermissionWizard", "start: mode=" + mode)

        val landscapeStorage = YoStorage.landscapeStorageAccess
        // Debug mode always shows the dialog, even when storage is already initialized.
        if (!DebugFlags.debugMode && landscapeStorage.isInitialized()) {
            Log2.logToOutputs("StoragePermissionWizard", "start: permissions already available")
            showAgain = false
            finish(StorageResult.OK)
            return
        }

        showDialog()
    }
}
