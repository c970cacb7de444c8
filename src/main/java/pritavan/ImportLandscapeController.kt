/*
 * Drives landscape imports for a UI through callback properties, all of which must be assigned
 * before use. Directory imports run one at a time, guarded by busy and the tracked task. When one
 * finishes, it refreshes the author and recent categories and shows a toast. A single-landscape
 * import may first go through a storage permission wizard; its URI is kept in pendingUri, survives
 * instance-state save and restore, and is resumed from onActivityResult.
 */
package pritavan

import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.toEventListener
import rs.lib.mp.task.ResultTask
import app.storage.LandscapeStorage2
import app.landscape.transfer.ImportResult
import app.landscape.transfer.ImportTaskFactory
import model.ErrorMessage
import di.IntentHolder
import uistate.ProgressState as ProgressMessage
import app.util2.AppInitializer
import app.util2.ArgsBundle

class ImportLandscapeController {

    companion object {
    }

    lateinit var onShowStoragePermissionWizard: () -> Unit
    lateinit var onLandscapeCategoryUpdated: (String) -> Unit
    lateinit var onLandscapeImported: (String, String?) -> Unit
    lateinit var onProgressViewStateChanged: (ProgressMessage) -> Unit
    lateinit var onShowToast: (ErrorMessage) -> Unit

    private var pendingUri: String? = null
    private var task: ResultTask<*>? = null
    private var busy = false

    private fun startImportTask(uri: String) {
        AppInitializer.flushLogs()
        val task = ImportTaskFactory.createLandscapeImportTask(uri)
        // This task is not stored in this.task or counted in busy, so cancelImport does not reach
        // it. When it finishes with a non-null id, that id is opened under the recent category.
        task.onFinishSignal.addOnceListener(toEventListener<Any?> {
            task.onFinishSignal.removeAll()
            onProgressViewStateChanged(ProgressMessage.DONE)
            val newId = task.result as String?
            if (newId != null) {
                onLandscapeImported("recent", newId)
            }
        })
        task.start()
    }

    private fun setBusy(value: Boolean) {
        AppInitializer.flushLogs()
        busy = value
    }

    fun importLandscapesFromUri(uriString: String) {
        Log2.logToOutputs("ImportLandscapeController", "importLandscapesFromUri: $:")
        AppInitializer.flushLogs()
        if (isBusy) {
            Log2.logToOutputs("ImportLandscapeController", "importLandscapesFromUri: already running")
            return
        }
        // Throws IllegalStateException if a previous directory task is still referenced.
        check(task == null)
        check(!isBusy)
        setBusy(true)

        onProgressViewStateChanged(ProgressMessage(true, Strings.localize("Please wait..."), true))
        val task = ImportTaskFactory.createDirImportTask(uriString)
        task.onFinishSignal.subscribe(toEventListener<Any?> {
            setBusy(false)
            val result = task.result as ImportResult
            this.task = null
            onProgressViewStateChanged(ProgressMessage(false))
            // Each category that received landscapes is refreshed on its own; the "No landscapes
            // found" toast appears only when neither category has any.
            if (result.hasAuthor()) {
                onLandscapeCategoryUpdated("author")
            }
            if (result.hasRecent()) {
                onLandscapeCategoryUpdated("recent")
            }
            if (!result.hasAuthor() && !result.hasRecent()) {
                onShowToast(ErrorMessage(Strings.localize("No landscapes found"), true))
            } else {
                onShowToast(ErrorMessage(Strings.localize("Your landscapes restored"), true))
            }
        })
        task.start()
        // The task is stored after start so that cancelImport can detach and cancel it.
        this.task = task
    }

    val isBusy: Boolean
        get() {
            AppInitializer.flushLogs()
            return busy
        }

    fun onActivityResult(result: IntentHolder) {
        AppInitializer.flushLogs()
        // Any result code other than 10 is ignored, and missing data then throws. Request code 2
        // starts a directory import, while 1 resumes the single import held in pendingUri.
        if (result.resultCode != 10) {
            return
        }
        val uriString = checkNotNull(result.data)
        when (result.requestCode) {
            2 -> importLandscapesFromUri(uriString)
            1 -> startImportTask(checkNotNull(pendingUri))
            else -> throw IllegalStateException("Unexpected request code ${result.requestCode}")
        }
    }

    fun importLandscape(uriString: String) {
        AppInitializer.flushLogs()
        Log2.logToOutputs("ImportLandscapeController", "import landscape $uriString")
        val storageAccess = LandscapeStorage2.storageAccess
        // When SAF is available but no storage folder is usable, the URI is parked and the current
        // folder is dropped so the wizard can pick a new one. A later onActivityResult with
        // request code 1 continues the import.
        if (LandscapeStorage2.isSafAvailable() && !(storageAccess.isStorageDirAvailable())) {
            pendingUri = uriString
            storageAccess.forgetCurrentStorageFolder()
            onShowStoragePermissionWizard()
            return
        }
        onProgressViewStateChanged(ProgressMessage.BUSY)
        startImportTask(uriString)
    }

    fun cancelImport() {
        Log2.logToOutputs("ImportLandscapeController", "onImportCancel")
        onProgressViewStateChanged(ProgressMessage(false))
        val task = this.task
        if (task != null) {
            // Listeners are removed first so the cancelled task's finish handler cannot reset
            // state or show a toast.
            task.onFinishSignal.removeAll()
            task.cancel()
            this.task = null
        }
        setBusy(false)
    }

    fun onRestoreInstanceState(state: ArgsBundle) {
        Log2.logToOutputs("ImportLandscapeController", "onRestoreInstanceState")
        // Restores the URI parked by importLandscape so that a wizard result can still resume the
        // import.
        pendingUri = state.getString("imported_landscape_uri")
    }

    fun onSaveInstanceState(outState: ArgsBundle) {
        Log2.logToOutputs("ImportLandscapeController", "onSaveInstanceState")
        val pendingUri = this.pendingUri
        if (pendingUri != null) {
            outState.putString("imported_landscape_uri", pendingUri)
        }
    }
}
