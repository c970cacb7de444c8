/*
 * Base task naming a source URL and destination path, with a nullable result file.
 */
package app.download

import rs.lib.mp.file.FsFile
import rs.lib.mp.task.Task2

abstract class FileDownloadTask2(val url: String, val destinationPath: String): Task2() {
	var resultFile: FsFile? = null
	var manual = false
}
