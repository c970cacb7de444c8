/*
 * Hands out import tasks: a folder tree import giving flags, or a single-file import giving a
 * path.
 */
package app.landscape.transfer

import rs.lib.mp.task.ResultTask

object ImportTaskFactory {

    fun createDirImportTask(uri: String): ResultTask<ImportResult> {
        return ImportFromDirTask(uri)
    }

    fun createLandscapeImportTask(uri: String): ResultTask<String> {
        return LandscapeImportTask(uri)
    }
}
