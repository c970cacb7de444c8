/*
 * Purges downloaded appdata files. doStart loads the recorded file entities. onFileEntitiesReady
 * walks every file under filesDir/appdata, matches each file to an entity by path prefix, and
 * collects expired and unrecorded paths. SafeMoveFilesTask then moves those paths into the
 * external cache's appdata directory. onMoveFiles reports a failed copy to CrashReporting, or logs
 * the move and prunes expiredEntities, and both paths end the task with done(). debugPurgeAll
 * makes every matched entity count as expired.
 */
package yo.lib.mp.model.appdata

import files.SafeMoveFilesTask
import app.model.AppdataFiles
import app.core.ActivityProvider
import app.core.Log2
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting
import app.time.TimeUtils
import yo.lib.mp.model.options.GeneralOptions
import java.io.File

class PurgeAppdataFilesTask : Task2() {
    var debugPurgeAll = false
    /**
     * Filled in onFileEntitiesReady and pruned in cleanExpiredEntities after a successful move.
     */
    private var expiredEntities: ArrayList<AppdataFiles>? = null
    private val onMoveFiles: OnFinishCallback = object : OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SafeMoveFilesTask
            val okCopyFiles = task.isOkCopyFiles()
            // A failed copy is recorded and the task ends without pruning.
            if (!okCopyFiles) {
                val crashlytics = CrashReporting
                val copiedFiles = task.copiedFiles
                crashlytics.setStringKey("copiedFiles", copiedFiles.contentToString())
                crashlytics.recordException(Exception("Failed to copy files"))
                done()
                return
            }
            val ok = task.isSuccess()
            val srcDir = task.srcDir
            val dstDir = task.dstDir
            val copiedFiles = task.copiedFiles
            val paths = copiedFiles.joinToString("\n")
            Log2.info(
                """
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$okCopyFiles, ok=$ok
    srcDir=$srcDir
    dstDir=$dstDir
    paths=$paths
    """.trimIndent()
            )

            cleanExpiredEntities()
            done()
        }
    }

    /**
     * Works only on the in-memory list; it drops entries whose expiration time is before now.
     */
    private fun cleanExpiredEntities() {
        val t = TimeUtils.currentTimeMs()
        val list = expiredEntities ?: return
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val e = iterator.next()
            if (t > TimeUtils.gmtToMillis(e.expirationGmt)) {
                iterator.remove()
            }
        }
    }

    /**
     * The filter always returns false, so listFiles returns nothing. It serves as a visitor that
     * recurses into directories and appends plain files to out.
     */
    private fun deepCollectFiles(dir: File, out: ArrayList<File>) {
        dir.listFiles { parent, filename ->
            if (filename == null) return@listFiles false
            val f = File(parent, filename)
            if (f.isDirectory) {
                deepCollectFiles(f, out)
            } else {
                out.add(f)
            }
            false
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.entities)
            }
        }
        task.start()
    }

    /**
     * Each file is matched to the first entity where either path is a prefix of the other, and
     * later entities are not checked. If the file lies under an expired entity directory (for
     * example "landscape/abc/x.jpg" under "landscape/abc"), the whole directory is queued once.
     * Otherwise the file's own path is queued. A file whose path is only a prefix of an entity
     * path counts as recorded and is kept.
     */
    fun onFileEntitiesReady(entities: List<AppdataFiles>) {
        val context = ActivityProvider.context
        val now = TimeUtils.currentTimeMs()
        val dir = File(context.filesDir, "appdata")
        val appdataFiles = ArrayList<File>()
        val parentPath = dir.path
        deepCollectFiles(dir, appdataFiles)

        val pathsToRemove = ArrayList<String>()
        Log2.info("Purging AppData files...")
        for (f in appdataFiles) {
            val path = f.path
            // Every collected file should lie under dir; a file outside it is reported and aborts
            // the purge.
            if (!path.startsWith(parentPath)) {
                val crashlytics = CrashReporting
                crashlytics.setStringKey("path", path)
                crashlytics.setStringKey("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // The +1 drops the separator; for example, "/files/appdata/landscape/x.jpg" becomes
            // "landscape/x.jpg".
            val relativePath = f.path.substring(dir.path.length + 1)
            var found = false
            val validEntities = ArrayList<AppdataFiles>()
            for (e in entities) {
                if (relativePath.startsWith(e.filePath) || e.filePath.startsWith(relativePath)) {
                    found = true
                    val expirationMs = TimeUtils.gmtToMillis(e.expirationGmt)
                    var expired = now > expirationMs || debugPurgeAll
                    if (relativePath.startsWith(e.filePath)) {
                        if (expired) {
                            validEntities.add(e)
                            Log2.info("$relativePath expired")
                            if (relativePath.startsWith(e.filePath + "/")) {
                                if (!pathsToRemove.contains(e.filePath)) {
                                    pathsToRemove.add(e.filePath)
                                }
                            } else {
                                pathsToRemove.add(relativePath)
                            }
                        } else {
                            // Remaining time in days; for example, 36 hours left logs 1.5.
                            val daysFloat = (1.0f * (expirationMs - now).toFloat()) / (24 * 60 * 60 * 1000)
                            Log2.info("$relativePath expires in $daysFloat days")
                        }
                    }
                    break
                }
            }

            expiredEntities = validEntities

            // Files with no matching record are reported and queued for the move as well.
            if (!found && !pathsToRemove.contains(relativePath)) {
                val crashlytics = CrashReporting
                crashlytics.setStringKey("relativePath", relativePath)
                crashlytics.setIntKey("installVersionCode", GeneralOptions.installVersionCode)
                crashlytics.recordException(Exception("file entity not found"))
                Log2.info("$relativePath file missing in records")
                pathsToRemove.add(relativePath)
            }
        }
        // With nothing queued, the task finishes without starting a move.
        if (pathsToRemove.size == 0) {
            Log2.info("No files to purge. Done.")
            done()
            return
        }

        // Expired and unrecorded files are moved into the external cache dir
        val srcDir = File(context.filesDir, "appdata")
        val cacheDir = StoragePaths.instance.getExternalCacheDirPath()
        val dstDir = File(cacheDir, "appdata")
        val paths = pathsToRemove.toTypedArray<String>()
        val task = SafeMoveFilesTask(srcDir, dstDir, paths)
        task.onFinishCallback = onMoveFiles
        task.start()
    }

    /**
     * Only starts the asynchronous chain; done() is called later from onFileEntitiesReady or
     * onMoveFiles.
     */
    override fun doStart() {
        loadAppdataFileEntities()
    }
}
