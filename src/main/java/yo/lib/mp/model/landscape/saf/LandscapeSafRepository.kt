/*
 * Writes landscape files into a storage-access-framework directory tree named by a tree URI, and
 * deletes such a tree's contents. A write creates the target file, or a "new_"-prefixed sibling
 * when that name is already taken. It streams the content through the content resolver, then swaps
 * the sibling into place with replaceOldFile. The saveFile and deleteLandscape overrides wrap this
 * work in CoroutineTask subclasses on Clock.dispatcher, using the landscape id as the tree URI.
 */
package yo.lib.mp.model.landscape.saf

import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.CoroutineScope as CoroutineCtx
import documents.BackgroundController
import app.core.ActivityProvider.ActivityContext
import app.core.Clock
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter

private const val TAG = "AuthorLandscape.LandscapeSafRepository"

class LandscapeSafRepository : LandscapeDiskRepository("AuthorLandscape.LandscapeSafRepository") {

    /**
     * Swaps in the new file in three steps: the old file goes to a timestamped "old_" name, the
     * new file takes the final name, and the old file is deleted. For example, "a.json" at time T
     * becomes "old_T_a.json". Returns null on success; a failed delete is only logged and still
     * counts as success.
     */
    private fun replaceOldFile(
        oldFile: DocumentFile,
        newFile: DocumentFile,
        name: String
    ): RsError? {
        if (!oldFile.renameTo("old_${Clock.currentTime()}_$name")) {
            return RsError("error", IOException("Renaming old file"))
        }
        // If this rename fails, the old file is renamed back to the final name.
        if (!newFile.renameTo(name)) {
            oldFile.renameTo(name)
            return RsError("error", IOException("Renaming new file"))
        }
        if (!oldFile.delete()) {
            Log2.d(TAG, "failed removing ${oldFile.uri}")
        }
        return null
    }

    /**
     * @param treeUri tree URI of the directory to write to
     */
    fun writeBytes(treeUri: String, bytes: ByteArray, fileName: String, mimeType: String): RsError? {
        Log2.d(TAG, "writing $fileName to file")
        // The result is null on success, or an RsError naming the step that failed; when the tree
        // URI does not resolve, nothing is created.
        val dir = BackgroundController.fromTreeUri(treeUri) ?: return RsError("error", "Getting tree uri")
        val prevFile = dir.findFile(fileName)
        val prevExists = prevFile?.exists() == true
        Log2.d(TAG, "prev file exists $prevExists")
        // When the name is taken, content goes to "new_<fileName>" first, so the existing file
        // stays intact until writing succeeds; for example, "photo.jpg" is written as
        // "new_photo.jpg".
        val newFile = if (prevExists) dir.createFile(mimeType, "new_$fileName") else {
            dir.createFile(mimeType, fileName)
        }
        if (newFile == null) {
            return RsError("error", "Creating file")
        }
        var stream: OutputStream? = null
        try {
            // The elvis return inside try still runs finally, where stream is null and nothing is
            // closed.
            stream = ActivityContext.context().contentResolver.openOutputStream(newFile.uri) ?: return RsError("error", "Opening output stream")
            stream.write(bytes, 0, bytes.size)
            stream.flush()
            Log2.d(TAG, "writing $fileName ok")
        } catch (e: IOException) {
            Log2.d(TAG, "error $e")
            return RsError("error", "Writing to file")
        } finally {
            stream?.close()
        }
        // The swap result is logged, and returned when replaceOldFile fails.
        if (prevFile?.exists() == true) {
            val error = replaceOldFile(prevFile!!, newFile, fileName)
            Log2.d(TAG, "replacing old file ok=${error == null}")
            if (error != null) return error
        }

        return null
    }

    /**
     * Follows the same create, write and swap sequence as writeBytes, but with a fixed
     * "application/yowindow" MIME type and text written through a PrintWriter.
     */
    fun writeText(
        treeUri: String,
        fileName: String,
        text: String
    ): RsError? {
        Log2.d(TAG, "writing manifest to file")
        val dir =
            BackgroundController.fromTreeUri(treeUri) ?: return RsError("error", "Getting tree uri")
        val prevFile = dir.findFile(fileName)
        val prevExists = prevFile?.exists() == true
        Log2.d(TAG, "prev file exists $prevExists")
        val newFile = if (prevExists) {
            dir.createFile("application/yowindow", "new_$fileName")
        } else {
            dir.createFile("application/yowindow", fileName)
        }
        if (newFile == null) {
            return RsError("error", "Creating file")
        }
        var stream: OutputStream? = null
        try {
            stream = ActivityContext.context().contentResolver.openOutputStream(newFile.uri) ?: return RsError("error", "Opening output stream")
            val writer = PrintWriter(stream)
            writer.write(text)
            writer.close()
            // PrintWriter does not throw on write errors, so checkError after close is what turns
            // a failed write into an IOException for the catch below.
            if (writer.checkError()) throw IOException("Writing text")
            Log2.d(TAG, "writing text ok to ${newFile.uri}")
        } catch (e: IOException) {
            Log2.d(TAG, "error $e")
            return RsError("error", "Writing to file")
        } finally {
            stream?.close()
        }
        if (prevFile?.exists() == true) {
            val error = replaceOldFile(prevFile!!, newFile, fileName)
            Log2.d(TAG, "replacing old file ok=${error == null}")
            if (error != null) return error
        }

        return null
    }
    override fun acquireNewId(): AcquireNewLandscapeIdTask {
        return AcquireNewSafLandscapeIdTask()
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        Log2.d(TAG, "deleteLandscape: $landscapeId")
        return DeleteLandscapeTask(landscapeId, Clock.dispatcher)
    }

    override fun saveFile(id: String, fileName: String, text: String): Task2 {
        return SaveTextTask(fileName, id, this, text, Clock.dispatcher)
    }

    override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        return SaveBytesTask(fileName, id, this, data, mimeType, Clock.dispatcher)
    }

    /**
     * Runs writeText with the landscape id as the tree URI; a returned RsError ends the task
     * through errorFinish, otherwise the full text is logged.
     */
    private class SaveTextTask(
        private val fileName: String,
        private val id: String,
        private val repository: LandscapeSafRepository,
        private val text: String,
        context: CoroutineCtx
    ) : CoroutineTask(context) {
        override fun doRun() {
            Log2.i("saving $fileName for $id")
            val result = repository.writeText(
                treeUri = id,
                fileName = fileName,
                text = text
            )
            if (result != null) {
                errorFinish(result)
                return
            }
            Log2.i("saved $fileName, text...\n$text")
        }
    }

    /**
     * Byte counterpart of SaveTextTask, delegating to writeBytes with the given MIME type.
     */
    private class SaveBytesTask(
        private val fileName: String,
        private val id: String,
        private val repository: LandscapeSafRepository,
        private val data: ByteArray,
        private val mimeType: String,
        context: CoroutineCtx
    ) : CoroutineTask(context) {
        override fun doRun() {
            Log2.i("saving $fileName for $id")
            val result = repository.writeBytes(
                treeUri = id,
                bytes = data,
                fileName = fileName,
                mimeType = mimeType
            )
            if (result != null) {
                errorFinish(result)
                return
            }
            Log2.i("saved $fileName")
        }
    }

    /**
     * Deletes each listed child of the landscape directory, then the directory itself; the delete
     * results are only logged, so a failed delete does not fail the task.
     */
    private class DeleteLandscapeTask(
        private val landscapeId: String,
        context: CoroutineCtx
    ) : CoroutineTask(context) {
        init {
            name = landscapeId
        }

        override fun doRun() {
            // checkNotNull throws IllegalStateException when the id does not resolve to a
            // directory.
            val dir = checkNotNull(BackgroundController.fromTreeUri(landscapeId))
            dir.listFiles().forEach {
                val name = it.name
                Log2.d(TAG, "deleting ${it.delete()} -> $name")
            }
            Log2.d(TAG, "deleting dir ${dir.delete()}")
        }
    }

}
