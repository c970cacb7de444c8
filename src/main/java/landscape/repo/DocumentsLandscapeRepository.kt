/*
 * Lists landscape documents from one directory of the document-based landscape storage and loads
 * each landscape's info later on a background task. loadItems scans the category directory, builds
 * bare items sorted newest first, and keeps each item paired with its DocumentFile in items.
 * loadItemInfoAsync then finds that file by item id, reads a manifest from a folder or an archive
 * document, and passes a filled item to the callback. Info objects are merged into
 * LandscapeInfoCollection on the main thread. loadItemInfoAsync finds nothing until loadItems has
 * filled items, and in that case the callback is not called.
 */
package landscape.repo

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import v4.AppContext
import app.actions.LandscapeInfoReader
import app.imagesource.InputStreamHelper
import app.pritavan.LandscapeItem
import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.task.ResultTask
import saf.DocumentFileHelper
import thread.requireNotMainThread
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Repository for landscapes kept as documents in the landscape storage.
 */
class DocumentsLandscapeRepository(private val category: String) : LandscapeRepository() {
    private val logTag = "DocumentsLandscapeRepository::$category"
    /**
     * Pairs a list item with its document, so the async loader can get back from an item id to the
     * file.
     */
    private class LandscapeItemFile(
        val item: LandscapeItem,
        val file: DocumentFile
    )
    /**
     * Value of the storage dir type that belongs to the category.
     */
    private lateinit var categoryDir: String

    companion object {
        /**
         * Sorts by timestamp, largest first: with timestamps 100 and 200, comparing (100, 200)
         * returns 1, so the 200 item is placed first.
         */
        private val ItemDateComparator = Comparator<LandscapeItemFile> { item1, item2 ->
            val o1 = item1.item.timestamp
            val o2 = item2.item.timestamp
            // latest on top (-1 means o1 first)
            when {
                o1 < o2 -> 1
                o1 == o2 -> 0
                else -> -1
            }
        }

        /**
         * Deletes the document whose URI is the info id. Throws if the item has no info. Returns
         * false when no DocumentFile can be made or delete fails; only on success is the id
         * removed from YoModel.landscapeRepo.
         */
        fun deleteLandscapeFiles(landscapeItem: LandscapeItem): Boolean {
            val info = checkNotNull(landscapeItem.info)
            val uri = Uri.parse(info.id)
            val file = DocumentFile.fromSingleUri(ActivityProvider.getContext(), uri)
            if (file == null) {
                return false
            }
            val result = file.delete()
            if (result) {
                YoModel.landscapeRepo.removeLandscape(landscapeItem.id)
            } else {
                Log2.info("landscape deleted yes=${result}, $uri")
                return false
            }
            return true
        }
    }

    /**
     * Only "author" and "recent" are accepted; any other category throws Error. This is called
     * from init and from containsLandscape.
     */
    private fun getStorageDirType(): LandscapeStorage.StorageDirType {
        return when (category) {
            "author" -> LandscapeStorage.StorageDirType.MY
            "recent" -> LandscapeStorage.StorageDirType.IMPORTED
            else -> throw Error("NOT supported $category")
        }
    }

    private var items: List<LandscapeItemFile> = ArrayList()
    /**
     * Keyed by item id; holds a task from start until it finishes, so repeat requests for the same
     * id can be dropped.
     */
    private val pendingTasks = mutableMapOf<String, ResultTask<LandscapeItem>>()
    private var forceReload = false
    private var skyMaskAllowed: Boolean = false

    init {
        Log2.log(logTag, "INIT")
        // Runs at construction, so an unsupported category fails as soon as the repository is
        // created.
        resolveCategoryDir()
    }

    private fun resolveCategoryDir() {
        categoryDir = getStorageDirType().value
    }

    /**
     * Loads landscape info and returns fulfilled LandscapeItem.
     */
    private fun loadLandscapeItem(item: LandscapeItem): LandscapeItem? {
        requireNotMainThread()
        // Returns null when loadItems has not listed this id.
        val file = items.find { file -> file.item.id == item.id }?.file ?: return null
        val landscapeInfo: LandscapeInfo
        val completeFile = file.uri
        // The document URI string is the LandscapeInfo id and the new item id, and it matches the
        // ids built in loadItems.
        val name = completeFile.toString()
        val context = AppContext.getInstance().getContext()
        val streamHelper = InputStreamHelper(context)
        // A directory holds a "landscape.ywlj" manifest. Any other document is handed whole to
        // LandscapeInfoReader.
        if (file.isDirectory) {
            val manifestFile = DocumentFileHelper.findFile(file, "landscape.ywlj")
            if (manifestFile == null) return null
            val stream = streamHelper.openStream(manifestFile.uri) ?: return null
            val manifest = LandscapeManifestIo.loadJson(stream)
            landscapeInfo = LandscapeInfo(name)
            landscapeInfo.setManifest(manifest)
            saveInfoToCollection(landscapeInfo)
        } else {
            val reader = LandscapeInfoReader()
            landscapeInfo = reader.readLandscapeInfo(streamHelper, file.uri) ?: return null
        }
        saveInfoToCollection(landscapeInfo)
        val item = LandscapeItem(category, name)
        item.info = landscapeInfo
        item.timestamp = file.lastModified()
        // The thumbnail URL is derived from the info alone; whether that file exists is not
        // checked here.
        val landscapeFile = FileLandscapeRepository.getLandscapeFile(landscapeInfo)
        item.thumbnailUrl = "file://${landscapeFile.getPath()}"
        var name2 = file.name
        // Strips the archive extension, e.g. "hill.yla" becomes "hill". The name may be null and
        // is then kept as is.
        if (name2 != null && name2.endsWith(".yla")) {
            name2 = name2.substring(0, name2.length - 4)
        }
        item.name = name2

        if (DebugFlags.showDebugInfo && landscapeInfo.getDefaultView().manifest.wasSkyAutoMasked) {
            item.name += " (auto)"
        }
        if (DebugFlags.showDebugInfo && !landscapeInfo.getDefaultView().manifest.wantSky) {
            item.name += " (nosky)"
        }
        item.isLoaded = true
        return item
    }

    private fun saveInfoToCollection(info: LandscapeInfo) {
        // The lookup and merge are posted, so they run on the main thread after this method has
        // returned, not before.
        Clock.mainThreadInstance().post {
            // An existing entry keeps its identity and only takes the new manifest.
            var existing = LandscapeInfoCollection.getOrNull(checkNotNull(info.id))
            if (existing == null) {
                LandscapeInfoCollection.put(info)
            } else {
                existing.setManifest(info.manifest)
            }
        }
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        val landscapeStorage = YoStorage.landscapeStorage
        // Reports false until the storage is initialized, whatever the id.
        if (!landscapeStorage.isInitialized()) return false
        return landscapeStorage.checkDirType(landscapeId, getStorageDirType())
    }

    override fun deleteLandscape(landscapeItem: LandscapeItem): Boolean {
        return deleteLandscapeFiles(landscapeItem)
    }

    override fun isReady(): Boolean {
        val storage = YoStorage.landscapeStorage
        return storage.isInitialized()
    }

    override fun loadItems(): List<LandscapeItem> {
        requireNotMainThread()
        val startTime = Clock.getTimeMs()

        val landscapeStorage = YoStorage.landscapeStorage
        if (!landscapeStorage.isInitialized()) return emptyList()

        // Creates the category directory if it is missing; returns an empty list if that fails.
        val categoryDoc = landscapeStorage
            .findOrCreateDir(LandscapeStorage.fromString(this.categoryDir))
            ?: return emptyList()

        Log2.log(logTag, "searching for landscape files in ${categoryDoc.uri}")
        val files = categoryDoc
            .listFiles()
        Log2.log(logTag, "loadInfoAndViewItems: getting files finished in ${Clock.getTimeMs() - startTime} ms")
        val fileItems = ArrayList<LandscapeItemFile>()
        for (file in files) {
            val itemPath = file.uri.toString()
            // The id is the document URI string, the same form loadLandscapeItem gives its result.
            val item = LandscapeItem(category, itemPath)

            item.timestamp = file.lastModified()
            item.isLocal = true
            item.isDeletable = true

            fileItems.add(LandscapeItemFile(item, file))
        }
        Log2.log(logTag, "loadInfoAndViewItems: created items in ${Clock.getTimeMs() - startTime} ms")
        fileItems.sortWith(ItemDateComparator)
        val result = fileItems.map { it.item }
        // Replaces the lookup list only after sorting, so it stays in the same order as the
        // returned items.
        items = fileItems
        Log2.log(logTag, "loadInfoAndViewItems: finished in ${Clock.getTimeMs() - startTime} ms")
        return result
    }

    override fun loadItemInfoAsync(item: LandscapeItem, callback: (LandscapeItem) -> Unit) {
        Log2.log(logTag, "loadViewItemInfoAsync: ${item.id}")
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
        // Registered before start, so a second call made before the task ends sees it as pending.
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
}
