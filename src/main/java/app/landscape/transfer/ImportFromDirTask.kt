/*
 * Runs a folder import through LandscapeDirImportHelper and reduces the list of copied files to
 * two flags: whether any file went to the MY directory and whether any went to IMPORTED.
 * Cancelling stops the helper first and then the task.
 */
package app.landscape.transfer

import app.core.Log2
import rs.lib.mp.task.ResultTask
import yo.lib.mp.model.landscape.saf.LandscapeStorage.StorageDirType

class ImportFromDirTask(private val uriString: String) : ResultTask<ImportResult>() {
    private val importer = LandscapeDirImportHelper()

    override lateinit var result: ImportResult

    override fun doCancel() {
        cancelImport()
        super.doCancel()
    }

    override fun doRun() {
        val importedList	= importer.importFromUri(uriString)

        Log2.info("ImportFromDirTask", "imported ${importedList.size} items")

        // An empty list covers every case where nothing was copied, including a cancelled import
        // or a tree that could not be opened.
        if (importedList.isEmpty()) {
            result = ImportResult(false, false)
            return
        }

        var hasMy   = false
        var hasImp  = false

        importedList.forEach { imported ->
            when {
                !hasMy && imported.targetDir == StorageDirType.MY.value -> {
                    hasMy = true
                }
                !hasImp && imported.targetDir == StorageDirType.IMPORTED.value -> {
                    hasImp = true
                }
            }
        }

        result = ImportResult(hasMy, hasImp)
    }

    fun cancelImport() {
        importer.cancel()
        cancel()
    }
}
