/*
 * Handles the end of the storage permission wizard: casts the event to its result, logs the code,
 * and starts moving landscapes when that task can run.
 */
package app.quasarel

import app.core.Log2
import landscape.migration.MoveLandscapesToPermittedStorageTask

class WizardFinishedListener : rs.lib.mp.event.ObjectEventListener<Any> {
    override fun onEvent(e: Any) {
        val result = e as app.activity.StoragePermissionWizard.StorageResult
        Log2.logInfo("Wizard finished, result=${result.code}")
        if (MoveLandscapesToPermittedStorageTask.canRun()) {
            MoveLandscapesToPermittedStorageTask().start()
        }
    }
}
