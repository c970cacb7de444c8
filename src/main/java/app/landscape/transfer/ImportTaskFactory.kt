package app.landscape.transfer

import rs.lib.mp.task.Task2 as Task

object ImportTaskFactory {

    /**
     * Returns the folder import task for a picked tree uri.
     */
    fun createDirImportTask(uri: String): Task {
        return ImportFromDirTask(uri)
    }

    /**
     * Returns the single file import task for a content uri.
     */
    fun createLandscapeImportTask(uri: String): Task {
        return LandscapeImportTask(uri)
    }
}
