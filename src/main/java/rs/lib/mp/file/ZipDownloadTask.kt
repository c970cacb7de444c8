/*
 * Downloads a zip named from fileName and version, extracts it into a versioned folder and removes
 * other versions. The download runs through a DownloadParams whose newly built master is the inner
 * DownloadTask, inside a CompositeTask that may first run a purge timeout. The master's
 * loadFromCache looks for an already extracted folder, first in the files directory and then in
 * the external-cache fallback. Its onResultReady extracts a downloaded zip, refuses entries that
 * already exist, checks the extracted count, deletes the zip and purges other versions. onFinished
 * runs only when the download part succeeds.
 */
package rs.lib.mp.file

import app.core.Log2
import app.telemetry.CrashReporting
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

/**
 * Load external resources archive as a zip and extract in the specific folder.
 * Handle downloading, caching and local file system interaction.
 */
open class ZipDownloadTask(val fileName: String, private val version: Int, serverDirUrl: String, localDirPath: String) : CompositeTask() {

    private val downloadTask: DownloadParams
    var manual = false
        set(value) {
            field = value
            downloadTask.manual = value
        }
    var files: List<String>? = null

    val targetDir: FsFile
    get() {
        // Valid only after start, once the master is set and loadFromCache has assigned its
        // targetDir.
        return (downloadTask.masterTask as DownloadTask).targetDir
    }

    init {
        // For example, serverDirUrl "srv", fileName "land" and version 3 give "srv/land_3.zip".
        val zipUrl = serverDirUrl + "/" + fileName + "_" + version + ".zip"

        val storagePaths = StoragePaths
        downloadTask = DownloadParams(zipUrl, FsFile(storagePaths.getFilesDirPath(), localDirPath))
        downloadTask.manual = manual
        // Makes a newly created master a DownloadTask, so a fresh download is extracted and
        // checked here.
        downloadTask.builder = FileDownloadMasterTask.DownloadTaskFactory { DownloadTask() }
        val extraLoadDirPath = storagePaths.getExternalCacheDirPath()
        if (extraLoadDirPath != null) {
            downloadTask.extraLoadDir = FsFile(extraLoadDirPath, localDirPath)
        }
        // Subclasses get onFinished only on success, not on error or cancel.
        downloadTask.setOnFinishCallbackFun {
            if (downloadTask.isSuccess) onFinished()
        }
        name = "ZipDownloadTask()"

        // The optional purge timeout is added before the download as a child of this composite.
        FilePurgeManager.createTimeout()?.let {
            add(it, false, "successive")
        }
        add(downloadTask)
    }

    override fun doStart() {
        // Registers with FilePurgeManager before the children start.
        FilePurgeManager.addWatchedTask(this)
        super.doStart()

    }

    protected open fun onFinished() {

    }

    private inner class DownloadTask : FileDownloadMasterTask() {
        lateinit var targetDir: FsFile

        override fun onResultReady() {
            val zipUrl = resultFile ?: throw IllegalStateException("Required value was null.")
            Log2.logInfo("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipUrl")
            // The versioned folder is created before extraction, because entries are written
            // straight into it.
            if (!targetDir.exists()) targetDir.mkdirs()
            unzipDownloaded(zipUrl)

        }

        /**
         * Deletes entries in dir that start with fileName but carry another version. With fileName
         * "land" and version 3, "land_2.zip" yields "2.zip", then "2", and is deleted, while
         * "land_3" is kept. A suffix that does not parse as a number is reported and skipped.
         */
        private fun purgeOldVersions() {
            val files = dir.listFiles() ?: return
            for (file in files) {
                val name = file.getName()
                Log2.logInfo("file: ${file.getName()}")
                var index = name.indexOf(fileName)
                if (index != 0) continue
                var versionIndexString = name.substring(fileName.length + 1)
                index = versionIndexString.indexOf(".")
                if (index != -1) {
                    versionIndexString = versionIndexString.substring(0, index)
                }
                val versionIndex: Int
                try {
                    versionIndex = Integer.parseInt(versionIndexString)
                }
                catch (e: NumberFormatException) {
                    CrashReporting.reportException(IllegalStateException("Unexpected versionIndex, name=$name, versionIndexString=$versionIndexString"))
                    continue
                }

                if (version != versionIndex) {
                    Log2.logInfo("old version file detected, name=$name, purging...")
                    file.delete()
                }
            }
        }

        /**
         * Removes the zip and the versioned folder under dir, then fails the task with a
         * translated message.
         */
        private fun handleUnzipError(logMessage: String, eventMessage: String) {
            Log2.logSevere("SpriteTreeServerLoadTask.unzipFiles(), $logMessage, zipUrl=$resultFile, $eventMessage")
            val zipUrl = resultFile ?: throw IllegalStateException("Required value was null.")
            zipUrl.delete()
            val dir = FsFile(dir.getPath(), "${fileName}_$version")
            if (dir.exists()) {
                dir.delete()
            }
            errorFinish(RsError("error", Strings.translate("Landscape load error")))
        }

        private fun cleanUp() {
            purgeOldVersions()
        }

        private fun unzipDownloaded(zipUrl: FsFile) {
            var count = 0
            // The callback counts each entry it accepts, so the count can be compared with the
            // folder contents afterwards.
            val error = ZipExtractor.extractAll(zipUrl, targetDir) { fileName ->
                val nativeFile = FsFile(targetDir.getPath(), fileName)
                if (nativeFile.exists()) {
                    handleUnzipError("file already exists", "outFileName=$fileName")
                    return@extractAll null
                }
                count++
                fileName
            }
            if (error != null) {
                handleUnzipError(error.message ?: throw IllegalStateException("Required value was null."), error.internalDetails ?: throw IllegalStateException("Required value was null."))
                return
            }
            // An entry that already existed has failed the task and stopped the extraction.
            if (this.error != null) return

            val targetFiles = targetDir.listFiles() ?: throw IllegalStateException("Required value was null.")
            // The folder must hold exactly the extracted entries; any other file in it makes this
            // throw.
            if (targetFiles.size != count) throw IllegalStateException("Check failed.")
            zipUrl.delete()

            cleanUp()
        }

        override fun loadFromCache(): Boolean {
            // The primary location is the "fileName_version" folder under dir; it counts only if
            // it is non-empty and holds every name in files.
            var targetDir = FsFile(dir.getPath(), "${fileName}_$version")
            // Assigned even when no cache is found, so a later extraction goes into this primary
            // folder.
            this.targetDir = targetDir
            if (targetDir.exists()) {
                val existingTargetFileList = targetDir.listFiles() ?: throw IllegalStateException("Required value was null.")
                var foundAll = existingTargetFileList.isNotEmpty()
                files?.let { files ->
                    for (path in files) {
                        val file = FsFile(targetDir.getPath(), path)
                        if (!file.exists()) {
                            foundAll = false
                        }
                    }
                }
                if (foundAll) {
                    return true
                }
            }

            // The fallback folder is checked without the non-empty test, so with files null, an
            // existing fallback folder is always accepted.
            fallbackDir?.let {
                targetDir = FsFile(it.getPath(), "${fileName}_$version")
            }
            if (targetDir.exists()) {
                var foundAll = true
                files?.let { files ->
                    for (path in files) {
                        val file = FsFile(targetDir.getPath(), path)
                        if (!file.exists()) {
                            foundAll = false
                        }
                    }
                }
                if (foundAll) {
                    // targetDir switches to the fallback only when it is actually used.
                    this.targetDir = targetDir
                    return true
                }
            }

            return false
        }
    }
}
