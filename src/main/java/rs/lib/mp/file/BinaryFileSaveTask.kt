/*
 * Writes the byte array to path by first writing a temporary file named with the current time in
 * milliseconds. It then moves any existing file aside to a timestamped backup, renames the
 * temporary file into place and deletes the backup. If the final rename fails, the backup is moved
 * back before the task fails.
 */
package rs.lib.mp.file

import app.core.Clock
import app.core.Log2
import rs.lib.mp.RsError

class BinaryFileSaveTask(private val path: String, data: ByteArray) : BinaryDataTask(data) {

    override fun doRun() {
        val finalFile = FsFile(path)
        val writeFile = FsFile(path + "_" + Clock.currentTimeMs())
        if (!FileIo.writeBytes(writeFile.getPath(), data)) {
            errorFinish(RsError("error", "Failed to write temp file ${writeFile.getPath()}"))
            return
        }
        val oldFile = FsFile(path + "_" + Clock.currentTimeMs() + "_old")
        if (finalFile.exists() && !finalFile.renameTo(oldFile)) {
            errorFinish(RsError("error", "Failed renaming old file"))
        }
        if (!writeFile.renameTo(FsFile(path))) {
            // The previous content is put back so the path is not left without a file.
            if (oldFile.exists()) {
                oldFile.renameTo(finalFile)
            }
            errorFinish(RsError("error", "Failed renaming new file"))
            return
        }
        if (oldFile.exists()) {
            oldFile.delete()
        }
        Log2.logInfo("saved binary file to $path")
    }
}
