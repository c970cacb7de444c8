/*
 * Lists landscapes kept as files or folders in a local directory chosen by category, and loads
 * each one's manifest on demand. loadItems first runs a migration for "author" when source files
 * exist, then scans the directory and keeps item/file pairs, newest first, in items under that
 * list's lock. loadItemInfoAsync runs loadLandscapeItem on a task that reads "landscape.ywlj" from
 * a folder or from inside a ".yla" archive and returns a filled item. Item ids are absolute paths
 * or ids built from the local path, depending on AppBuildInfo.useAbsolutePathIds(), and
 * containsLandscape uses the same choice. The companion builds items from existing info, deletes
 * landscape files and locates thumbnails.
 */
package landscape.repo

import app.flags.AppBuildInfo
import app.landscape.author.LandscapeReferenceMigrator
import app.pritavan.LandscapeItem
import app.storage.LandscapeStorage2
import app.storage.Permission
import app.telemetry.CrashReporting
import app.thumbnail2.ThumbnailNames
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.ZipExtractor
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.ResultTask
import thread.requireNotMainThread
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeUtils

/**
 * Repository for landscapes stored as files at local file paths.
 */
class FileLandscapeRepository(private val category: String) : LandscapeRepository() {

    private val logTag = "FileLandscapeRepository::$category"

    private class FileItemFile(
        val item: LandscapeItem,
        val file: FsFile
    )

    /**
     * Evaluated on every call, not cached. Any category other than "author" or "recent" throws
     * IllegalArgumentException.
     */
    private fun getLandscapeDir(): FsFile {
        return when (category) {
            "author" -> LandscapeUtils.getAuthoredLandscapesDir()
            "recent" -> FsFile(Disk.getStorageDirPath(4))
            else -> throw IllegalArgumentException("Unexpected category $category")
        }
    }

    /**
     * The reference never changes; its contents are replaced by loadItems and read by
     * loadLandscapeItem, always under this list's lock.
     */
    private val items: MutableList<FileItemFile> = mutableListOf()
    private val pendingTasks = mutableMapOf<String, ResultTask<LandscapeItem>>()
    private var forceReload = false
    private var skyMaskAllowed: Boolean = false


    init {
        Log2.log(logTag, "INIT")
    }

    /**
     * Loads landscape info and returns fulfilled LandscapeItem.
     */
    private fun loadLandscapeItem(item: LandscapeItem): LandscapeItem? {
        requireNotMainThread()
        // Only the lookup is locked; the file read below runs without the lock. Returns null if
        // the id was not listed.
        val file = synchronized(items) { items.find { file -> file.item.id == item.id }?.file } ?: return null
        val landscapeInfo: LandscapeInfo
        val json: String?
        if (file.isDirectory()) {
            val manifestFilePath = "${file.getPath()}/landscape.ywlj"
            json = FileIo.readText(manifestFilePath)
            if (json == null) {
                Log2.error("manifest file load error, path=${manifestFilePath}")
                return null
            }
        } else {
            // Only ".yla" files are accepted, in any case, e.g. "A.YLA"; a file such as "a.zip" is
            // logged and skipped.
            val fileName = PathUtils.getExtension(file.getPath())?.lowercase()
            if (fileName?.lowercase() != "yla") {
                Log2.error("Unexpected landscape file, path=${file.getPath()}")
                return null
            }
            val zipEntry = ZipExtractor.readEntryFromFile(file, "landscape.ywlj")
            json = zipEntry.getText()
            if (json == null) return null
        }
        // When parsing gives null, the manifest is left unread and unsealed, and the hasManifest
        // check below decides whether the item is kept.
        val jsonObject = JsonUtils.parseObjectSafe(json)
        val manifest = LandscapeManifest()
        if (jsonObject != null) {
            manifest.readJson(jsonObject)
            manifest.seal()
        }

        if (DebugFlags.verboseLogging) {
            Log2.log(logTag, "manifest loading ok=${jsonObject != null && !manifest.views.isEmpty()} for ${file.getAbsolutePath()}")
        }

        landscapeInfo = LandscapeInfo(item.id)
        landscapeInfo.setManifest(manifest)
        // The item is dropped when LandscapeInfo reports no manifest after setManifest.
        if (!landscapeInfo.hasManifest) {
            Log2.error("loadItems: ERROR manifest not loaded ${file.getPath()}")
            return null
        }
        saveInfoToCollection(landscapeInfo)
        val newItem = LandscapeItem(item.category, item.id)
        newItem.info = landscapeInfo
        newItem.timestamp = file.lastModified()
        // A thumbnail URL is set only for "author" items, and only when path-based ids are off.
        if (category == "author" && !AppBuildInfo.useAbsolutePathIds()) {
            val landscapeFile = getLandscapeFile(landscapeInfo)
            newItem.thumbnailUrl = "file://${landscapeFile.getPath()}"
        }
        var fileName2 = file.getName()
        if (fileName2.endsWith(".yla")) {
            fileName2 = fileName2.substring(0, fileName2.length - 4)
        }
        newItem.name = fileName2

        // The name is shown only if skyMaskAllowed is set and the name is not empty: "beach.yla"
        // gives "beach", which is visible only when skyMaskAllowed is true.
        val hasEmptyLabel = if (!fileName2.isNullOrEmpty()) false else true
        newItem.isNameVisible = skyMaskAllowed && !hasEmptyLabel
        newItem.isLoaded = true
        return newItem
    }

    private fun saveInfoToCollection(info: LandscapeInfo) {
        // Posted to the main thread, so the collection is updated after this method returns.
        Clock.mainThreadInstance().post {
            var existing = LandscapeInfoCollection.getOrNull(checkNotNull(info.id))
            if (existing == null) {
                LandscapeInfoCollection.put(info)
            } else {
                existing.setManifest(info.manifest)
            }
        }
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        val landscapeDirPath = if (AppBuildInfo.useAbsolutePathIds()) {
            getLandscapeDir().getAbsolutePath()
        } else {
            "file://${getLandscapeDir().getPath()}"
        }
        return landscapeId.startsWith(landscapeDirPath)
    }

    override fun deleteLandscape(landscapeItem: LandscapeItem): Boolean {
        return Companion.deleteLandscape(landscapeItem)
    }

    override fun isReady(): Boolean {
        // Ready when no storage permission is needed, when it has been granted, or, for "author"
        // only, when document storage is available.
        return !AppBuildInfo.isStoragePermissionRequired() || LandscapeStorage2.policy.isGranted(Permission.STORAGE) || category == "author" && LandscapeStorage2.isSafAvailable()
    }

    override fun loadItems(): List<LandscapeItem> {
        val migration = LandscapeMigrationHelper()
        // Migration runs only for "author", before the scan, so migrated files are included in
        // this listing.
        if (migration.hasSourceFiles() && category == "author") {
            Log2.log(logTag, "loadInfoAndViewItems: performing migration")
            val ok = migration.migrate()
            Log2.log(logTag, "loadInfoAndViewItems: finished ok=$ok")
            if (!ok) {
                CrashReporting.reportException(IllegalStateException("Landscape migration failed"))
            }
            val newIdsMap = migration.getMigratedFiles()
            if (!newIdsMap.isEmpty())  {
                // Stored references are updated on the main thread, and only when some files got
                // new ids.
                Clock.mainThreadInstance().post { LandscapeReferenceMigrator.updateReferences(newIdsMap) }
            }
        }

        val list = ArrayList<FileItemFile>()
        Log2.log(logTag, "searching for landscape files in ${getLandscapeDir().getPath()}")
        val files = getLandscapeDir()
            .listFiles() ?: return emptyList()
        for (file in files) {
            // Entries whose names begin with "." are left out.
            if (!file.getName().startsWith(".")) { // skip hidden files
                val itemId = if (AppBuildInfo.useAbsolutePathIds()) {
                    file.getAbsolutePath()
                } else {
                    LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.getPath())
                }
                val item = LandscapeItem(category, itemId)
                item.timestamp = file.lastModified()
                item.isLocal = true
                item.isDeletable = true
                list.add(FileItemFile(item, file))
            }
        }

        list.sortWith(FileItemDateComparator)
        val list2 = list.map { it.item }
        // Cleared and refilled in place under the list lock, so a concurrent loadLandscapeItem
        // sees either the old or the new list.
        synchronized(items) {
            items.clear()
            items.addAll(list)
        }
        return list2
    }

    override fun loadItemInfoAsync(item: LandscapeItem, callback: (LandscapeItem) -> Unit) {
        // While a load for this id is pending, the new request is dropped and its callback is
        // never called.
        if (pendingTasks.containsKey(item.id)) return
        val task = object : ResultTask<LandscapeItem>() {
            private var loadedItem: LandscapeItem? = null
            override fun doRun() {
                setItem(loadLandscapeItem(item))
            }

            override val result: LandscapeItem?
                get() = loadedItem

            fun setItem(value: LandscapeItem?) {
                this.loadedItem = value
            }
        }
        // Registered before start, so a second call made while the task runs sees it as pending.
        pendingTasks[item.id] = task
        task.onFinishSignal.add<Any?> {
            pendingTasks.remove(item.id)
            val result = task.result
            // A failed load yields null and produces no callback.
            if (result != null) {
                callback.invoke(result)
            }
        }
        task.start()
    }

    fun setForceReload(value: Boolean) {
        forceReload = value
    }

    fun setSkyMaskAllowed(value: Boolean) {
        skyMaskAllowed = value
    }

    /**
     * Sorts newest first: comparing timestamps (100, 200) returns 1, so the 200 item comes first.
     */
    private object FileItemDateComparator : Comparator<FileItemFile> {
        override fun compare(item1: FileItemFile, item2: FileItemFile): Int {
            val o1 = item1.item.timestamp
            val o2 = item2.item.timestamp
            // latest on top (-1 means o1 first)
            return when {
                o1 < o2 -> 1
                o1 == o2 -> 0
                else -> -1
            }
        }
    }

    companion object {
        /**
         * Builds a ready item from info that is already loaded, stamped with the current time
         * rather than a file time. When both debug conditions hold, the "(nosky)" name replaces
         * the "(auto)" one, because each is built from the manifest name.
         */
        fun createItem(category: String, info: LandscapeInfo): LandscapeItem {
            val item = LandscapeItem(category, checkNotNull(info.id))
            item.info = info
            item.timestamp = Clock.getTimeMs()
            item.name = info.manifest.name
            if (DebugFlags.showDebugInfo && info.getDefaultView().manifest.wasSkyAutoMasked) {
                item.name = info.manifest.name + " (auto)"
            }
            if (DebugFlags.showDebugInfo && !info.getDefaultView().manifest.wantSky) {
                item.name = info.manifest.name + " (nosky)"
            }
            item.isSelected = false
            item.isNameVisible = DebugFlags.showDebugInfo

            return item
        }

        fun createLandscapeItem(category: String, landscapeInfo: LandscapeInfo): LandscapeItem {
            val item = createItem(category, landscapeInfo)
            val landscapeFile = getLandscapeFile(landscapeInfo)
            item.thumbnailUrl = "file://${landscapeFile.getPath()}"

            return item
        }

        fun deleteLandscape(item: LandscapeItem): Boolean {
            // Throws if the item has no info or no local path. Only a successful delete removes
            // the id from YoModel.landscapeRepo.
            val localPath = checkNotNull(item.info?.localPath)
            val file = FsFile(localPath)
            val result = file.delete()
            if (result) {
                YoModel.landscapeRepo.removeLandscape(item.id)
            } else {
                Log2.info("landscape deleted yes=${result}, $localPath")
                return false
            }
            return true
        }

        /**
         * Gives the path where the thumbnail for this info is expected: a fixed storage directory
         * and a name from ThumbnailNames. It does not check that the file exists.
         */
        fun getLandscapeFile(landscapeInfo: LandscapeInfo): FsFile {
            val dirPath = Disk.getStorageDirPath(3)
            val fileName = ThumbnailNames.thumbnailFileName(landscapeInfo)
            return FsFile(dirPath, fileName)
        }
    }
}
