package files

import app.core.Clock
import i18n.Strings
import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask

/**
 * Moves files (paths relative to [srcDir]) to the same paths under [dstDir], safely: every file is
 * copied first, and the sources are deleted only when all the copies succeeded, so a failure never
 * loses a file. [isOkCopyFiles] tells whether the copies succeeded; [copiedFiles] lists the paths
 * copied. Runs off the main thread.
 */
class SafeMoveFilesTask(
    val srcDir: File,
    val dstDir: File,
    private val paths: Array<String>
) : CoroutineTask(Clock.backgroundDispatcher()) {
    private var okCopyFiles = false

    var copiedFiles: Array<String> = emptyArray()
        private set

    fun isOkCopyFiles(): Boolean = okCopyFiles

    override fun doRun() {
        val copied = ArrayList<String>()
        var ok = true
        for (path in paths) {
            try {
                val src = File(srcDir, path)
                val dst = File(dstDir, path)
                dst.parentFile?.mkdirs()
                src.copyTo(dst, overwrite = true)
                copied.add(path)
            } catch (e: Exception) {
                ok = false
                break
            }
        }
        copiedFiles = copied.toTypedArray()
        okCopyFiles = ok
        // A failed copy keeps every source where it is.
        if (!ok) return
        val notDeleted = copied.filter { !File(srcDir, it).delete() }
        if (notDeleted.isNotEmpty()) {
            errorFinish(RsError("error", Strings.get("Error"), "Not deleted: " + notDeleted.joinToString()))
        }
    }
}
