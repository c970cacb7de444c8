package landscape.migration

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2 as Log
import app.storage.LandscapeStorage2
import app.storage.Permission
import rs.lib.mp.file.FileFinder
import rs.lib.mp.file.FileUtils
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import storage.DocumentFileFinder
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/** Migrates landscapes from file to SAF based directories.
 * Each landscape dir is copied to a separate directory, each YLA file is copied as a single document.
 * Successfully copied originals are removed and on finish IDs for user locations referencing them
 * are replaced with SAF based IDs of copied landscapes. */
class MoveLandscapesToPermittedStorageTask : CoroutineTask(Clock.threadController().backgroundDispatcher) {
    companion object {
        /** Landscape storage must be initialized and either storage is allowed while legacy landscapes
         * are not moved yet or there are authored landscapes to move. */
        @JvmStatic
        fun canRun(): Boolean {
            val landscapeStorage = YoStorage.landscapeStorage
            if (!landscapeStorage.isInitialized()) {
                return false
            }
            val policy = LandscapeStorage2.policy
            val isAllowed = policy.isGranted(Permission.STORAGE)
            // Because && binds tighter than ||, authored landscapes alone make this true, whatever
            // the permission or the settings flag say.
            return isAllowed && !GeneralSettings.areLegacyLandscapesMovedToStorage || hasAuthoredLandscapes()
        }

        /**
         * Looks only one level deep. A subdirectory with a landscape.ywlj child counts, and so
         * does any entry whose name ends in "yla". A null listing or no match gives false.
         */
        fun hasAuthoredLandscapes(): Boolean {
            val authorDir = FsFile(Disk.getStorageDirPath(6))
            val files = authorDir.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.isDirectory()) {
                        if (file.child("landscape.ywlj") != null) {
                            return true
                        }
                    }

                    if (file.getName().endsWith("yla")) {
                        return true
                    }
                }
            }
            return false
        }
    }

    class MovedLandscape(
        private val sourceFile: File,
        /** Target file already created and content written */
        @JvmField var targetFile: DocumentFile) {

        val sourceUri: String
            get() = "file://" + sourceFile.absolutePath
    }

    /**
     * Insertion order follows copy order, and a second copy with the same source URI overwrites
     * the first entry.
     */
    private val movedLandscapes = java.util.LinkedHashMap<String, MovedLandscape>()
    private val landscapeIdReplacer = LandscapeIdReplacer()

    /**
     * Returns the live map, not a snapshot, so it changes when the task runs again.
     */
    val moveLandscapes: Map<String, MovedLandscape>
        get() = movedLandscapes

    /**
     * Resolved on every access through ActivityProvider rather than cached.
     */
    private val appContext: Context
        get() = ActivityProvider.instance.getContext()

    override fun doRun() {
        Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "doRun")

        // Clearing here stops a repeated run from replacing IDs for copies made by an earlier run.
        movedLandscapes.clear()

        // The authored directory is checked on every run. The two legacy directories are handled
        // only until doFinish sets the settings flag.
        if (hasAuthoredLandscapes()) {
            Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "moving authored landscapes from files to saf")
            moveFromDir(Disk.getStorageDirPath(6), LandscapeStorage.StorageDirType.MY)
        }

        if (!GeneralSettings.areLegacyLandscapesMovedToStorage) {
            moveFromDir(Disk.getStorageDirPath(1), LandscapeStorage.StorageDirType.MY)
            moveFromDir(Disk.getStorageDirPath(4), LandscapeStorage.StorageDirType.IMPORTED)
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Set before the empty check, so a run that moved nothing still counts as done.
        GeneralSettings.areLegacyLandscapesMovedToStorage = true

        if (movedLandscapes.isEmpty()) {
            return
        }
        // replace cannot hit the checkNotNull, because LandscapeIdReplacer calls it only after
        // condition found the key.
        landscapeIdReplacer.replaceLandscapeIds(
            condition = { landscapeId ->
                movedLandscapes.containsKey(landscapeId)
            },
            replace = { landscapeId ->
                val movedLandscape = checkNotNull(movedLandscapes[landscapeId])
                movedLandscape.targetFile.uri.toString()
            }
        )
        // Sent only when at least one landscape was recorded.
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    /**
     * Directories without landscape.ywlj and names not ending in "yla" are left untouched. A
     * source is deleted only when its copy method returned true.
     */
    private fun moveFiles(dir: File, target: DocumentFile) {
        Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "MoveLandscapesToPermittedStorageTask.moveFiles()...")
        val files = dir.listFiles() ?: return
        for (file in files) {
            Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "sourceFile: ${file.absolutePath}")
            if (file.isDirectory && FileFinder.findChild(file, "landscape.ywlj") != null) {
                val isCopied = copyLandscape(file, target)
                if (isCopied) {
                    file.deleteRecursively()
                }
            } else if (file.getName().endsWith("yla")) {
                val isCopied = copyLandscapeArchive(file, target)
                if (isCopied) {
                    file.delete()
                }
            }
        }
    }

    /** @return false when the directory could not be listed or copying failed
     */
    private fun copyLandscape(dir: File, target: DocumentFile): Boolean {
        Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "doRun: copying ${dir.absolutePath}")
        // On a name clash, the target is named "moved_" plus the current time in milliseconds. A
        // null from createDirectory throws IllegalStateException outside the try below.
        val landscapeDir = checkNotNull(
            if (DocumentFileFinder.findDirectory(target, dir.name) != null) {
                target.createDirectory("moved_" + System.currentTimeMillis())
            } else {
                target.createDirectory(dir.name)
            }
        )
        Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "landscapeDir: ${landscapeDir.uri}")

        try {
            val files = dir.listFiles() ?: return false
            var anyFileCopied = false
            for (file in files) {
                Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "doRun: copying file ${file.absolutePath}")
                // Only names ending in ywlj, photo.jpg or mask.png are copied, each with its MIME
                // type; any other file is skipped and does not set anyFileCopied.
                val mimeType = when {
                    file.name.endsWith("ywlj") -> {
                        "application/yowindow"
                    }

                    file.name.endsWith("photo.jpg") -> {
                        "image/jpeg"
                    }

                    file.name.endsWith("mask.png") -> {
                        "image/png"
                    }

                    else -> {
                        null
                    }
                } ?: continue
                // A document that cannot be created is skipped rather than failing the whole
                // landscape.
                val document = landscapeDir.createFile(mimeType, file.name) ?: continue
                // A null stream throws IllegalStateException, which the IOException handler does
                // not catch.
                val fos = checkNotNull(appContext.contentResolver.openOutputStream(document.uri))
                FileUtils.copyStream(FileInputStream(file), fos)
                Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "doRun: copied file ${file.absolutePath}")
                anyFileCopied = true
            }
            // One copied file is enough to record the landscape and report success, even if the
            // other files were skipped.
            if (anyFileCopied) {
                Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "doRun: copied ${dir.absolutePath}")
                val movedLandscape = MovedLandscape(sourceFile = dir, targetFile = landscapeDir)
                movedLandscapes[movedLandscape.sourceUri] = movedLandscape
            } else {
                return false
            }
        } catch (e: IOException) {
            // In debug mode the IOException is rethrown as an Error. Otherwise it is logged and
            // false keeps the source from being deleted.
            if (DebugFlags.debugMode) {
                throw Error(e)
            }
            Log.e(e)
            return false
        }
        return true
    }

    private fun copyLandscapeArchive(file: File, target: DocumentFile): Boolean {
        Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "doRun: copying ${file.absolutePath}")
        // On a name clash, the document is named with the current time in milliseconds plus
        // ".yla".
        val targetDocument = checkNotNull(
            if (DocumentFileFinder.findFile(target, file.name) != null) {
                target.createFile("application/yowindow", System.currentTimeMillis().toString() + ".yla")
            } else {
                target.createFile("application/yowindow", file.name)
            }
        )
        Log.i("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "targetDocument: ${targetDocument.uri}")
        try {
            val fos = checkNotNull(appContext.contentResolver.openOutputStream(targetDocument.uri))
            FileUtils.copyStream(FileInputStream(file), fos)
            val movedLandscape = MovedLandscape(sourceFile = file, targetFile = targetDocument)
            movedLandscapes[movedLandscape.sourceUri] = movedLandscape
        } catch (e: IOException) {
            if (DebugFlags.debugMode) {
                throw Error(e)
            }
            Log.e(e)
            return false
        }

        return true
    }

    private fun moveFromDir(dirPath: String, type: LandscapeStorage.StorageDirType) {
        // When no target directory can be found or created, nothing is moved from dirPath.
        val destDir = YoStorage.landscapeStorage.findOrCreateDir(type) ?: return
        val sourceDir = File(dirPath)
        moveFiles(sourceDir, destDir)
    }
}
