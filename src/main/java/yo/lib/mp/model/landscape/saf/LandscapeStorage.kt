/*
 * Locates and builds the landscape folder layout inside a user-picked storage-access-framework
 * tree, whose URI is kept in GeneralOptions.storageYoWindowFolder. initializeWithUri passes the
 * URI to SafPermissions.take, stores it and builds the layout. initDirs resolves a "YoWindow"
 * folder with "my" and "imported" subfolders and caches them in storageFiles for getDir.
 * findOrCreateDir and checkDirType rebuild or read that cache on demand.
 * forgetCurrentStorageFolder clears the stored URI, releases it through SafPermissions and
 * notifies LandscapeStorageNotifier listeners.
 */
package yo.lib.mp.model.landscape.saf

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import documents.BackgroundController
import app.android.IntentFactory
import permissions.SafPermissions
import app.core.ActivityProvider.ActivityContext
import app.core.Log2
import app.util2.AppInitializer
import app.telemetry.CrashReporting
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class LandscapeStorage : LandscapeStorageAccess() {
    /**
     * A StorageFiles is stored in the field only after all three folders resolved.
     */
    private class StorageFiles {
        var yoWindowDir: DocumentFile? = null
        var authorDir: DocumentFile? = null
        var importedDir: DocumentFile? = null
    }

    /**
     * value is the on-disk folder name for each type; fromValue returns null for an unknown name,
     * while the companion fromString throws IllegalArgumentException.
     */
    enum class StorageDirType(@JvmField val value: String) {
        YOWINDOW("YoWindow"),
        MY("my"),
        IMPORTED("imported");
        companion object {
            fun fromValue(value: String): StorageDirType? {
                val map = values().associateBy(StorageDirType::value)
                return map[value]
            }
        }

    }

    private val context: Context
    /**
     * Read only to log the storage URI on the first initDirs after a reset.
     */
    private var isDirectoriesInitialized = false
    /**
     * Set only by a successful initDirs; nothing in this class clears it.
     */
    private var storageFiles: StorageFiles? = null

    init {
        context = ActivityContext.context()
    }

    /**
     * Reads the cache only, without touching storage, and gives null before any successful
     * initDirs.
     */
    private fun getDir(type: StorageDirType): DocumentFile? {
        val storageFiles = storageFiles ?: return null
        return when (type) {
            StorageDirType.MY -> storageFiles.authorDir
            StorageDirType.IMPORTED -> storageFiles.importedDir
            StorageDirType.YOWINDOW -> storageFiles.yoWindowDir
        }
    }

    /**
     * Builds a fresh StorageFiles on each call and resolves every folder through
     * BackgroundController.createDir; on any failure it returns null and leaves the cache
     * unchanged.
     */
    private fun initDirs(): StorageFiles? {
        val storageFiles = StorageFiles()
        val uriString = getStorageUri() ?: return null
        if (!isDirectoriesInitialized) {
            Log2.d(LOG_TAG, "initDirs: ${uriString}")
        }
        val rootFile = DocumentFile.fromTreeUri(context, Uri.parse(uriString))
        if (rootFile == null) {
            Log2.e("Problem opening root dir document file")
            return null
        }
        // A picked folder already named "YoWindow" is used directly, so no nested
        // YoWindow/YoWindow appears; otherwise a "YoWindow" child is resolved under it.
        if (rootFile.name == StorageDirType.YOWINDOW.value) {
            storageFiles.yoWindowDir = rootFile
            Log2.d(LOG_TAG, "initDirs: using root dir as YoWindow folder")
        } else {
            storageFiles.yoWindowDir = BackgroundController.createDir(rootFile, StorageDirType.YOWINDOW.value)
            if (storageFiles.yoWindowDir == null) {
                Log2.e("Error creating YoWindow dir (mkdir)")
                return null
            }
        }
        val yoWindowDir = storageFiles.yoWindowDir ?: return null
        storageFiles.authorDir = BackgroundController.createDir(yoWindowDir, StorageDirType.MY.value)
        storageFiles.importedDir = BackgroundController.createDir(yoWindowDir, StorageDirType.IMPORTED.value)
        if (storageFiles.authorDir == null || storageFiles.importedDir == null) {
            // A missing folder is recorded as the string "null", because toString is called on the
            // null Uri.
            CrashReporting.setStringKey("my_dir", storageFiles.authorDir?.uri.toString())
            CrashReporting.setStringKey("imported_dir", storageFiles.importedDir?.uri.toString())
            Log2.e("Failed to find or create a landscape dir")
            return null
        }
        isDirectoriesInitialized = true
        this.storageFiles = storageFiles
        return storageFiles
    }

    /**
     * Matches by string prefix, so any document URI that starts with the resolved folder's URI
     * counts as that type. Cached folders are used first, and initDirs runs only when the cache is
     * empty.
     */
    fun checkDirType(uri: String, type: StorageDirType): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) {
            return false //if storage is missing
        }
        val dir = getDir(type) ?: findOrCreateDir(type) ?: return false
        return uri.startsWith(dir.uri.toString())
    }


    /**
     * Runs initDirs on every call, so the folders are re-resolved each time before the refreshed
     * cache is read.
     */
    fun findOrCreateDir(dirType: StorageDirType): DocumentFile? {
        initDirs() ?: return null
        val dir = getDir(dirType) ?: return null
        return dir
    }
    override fun forgetCurrentStorageFolder() {
        val uri = getStorageUri() ?: return
        Log2.d(LOG_TAG, "forgetCurrentStorageFolder: $uri")
        GeneralOptions.storageYoWindowFolder = null
        isDirectoriesInitialized = false
        SafPermissions.release(context, Uri.parse(uri))
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    override fun getStorageUri(): String? {
        if (GeneralOptions.storageYoWindowFolder == null) {
            return null
        }
        return GeneralOptions.storageYoWindowFolder
    }

    @SuppressLint("NewApi")
    override fun initializeWithUri(uri: String) {
        AppInitializer.initialize()
        val treeUri = Uri.parse(uri)
        SafPermissions.take(context, treeUri)
        val treeDir = DocumentFile.fromTreeUri(context, treeUri)
        if (treeDir != null) {
            GeneralOptions.storageYoWindowFolder = treeDir.uri.toString()
        }
        // Reset so that initDirs logs the newly stored URI.
        isDirectoriesInitialized = false
        if (initDirs() == null) {
            Log2.e("initializeWithUri: can not access storage dir")
            // Clearing the URI makes isInitialized report false afterwards; listeners are notified
            // only on success.
            GeneralOptions.storageYoWindowFolder = null
            return
        }
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    /**
     * Checks SAF support, a stored folder and SafPermissions.hasPermission for it; the folder
     * layout itself is not checked here.
     */
    override fun isInitialized(): Boolean {
        if (!YoStorage.isSafAvailable) {
            return false
        }
        val folder = GeneralOptions.storageYoWindowFolder
        val treeUri = if (folder != null) Uri.parse(folder) else null
        if (treeUri == null || !SafPermissions.hasPermission(context, treeUri)) {
            return false
        }
        return true
    }

    override fun isStorageDirAvailable(): Boolean {
        if (!isInitialized()) {
            return false
        }
        // Unlike isInitialized, this resolves the whole layout through initDirs, which may create
        // folders.
        return findOrCreateDir(StorageDirType.YOWINDOW) != null
    }

    override fun isUsingPrimaryStorageRoot(): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) {
            return false
        }
        // The stored URI is percent-decoded, its "tree/primary:/document/primary:" segment is
        // rewritten to "root/primary", and the parsed result is compared with
        // IntentFactory.getInitialTreeUri.
        return Uri.parse(decode(checkNotNull(GeneralOptions.storageYoWindowFolder)).replace("tree/primary:/document/primary:", "root/primary")) == IntentFactory.getInitialTreeUri(ActivityContext.context())
    }

    companion object {
        fun fromString(value: String): StorageDirType {
            return StorageDirType.values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown value $value")
        }
        const val LOG_TAG: String = "AuthorLandscape.LandscapeStorage"

        /**
         * URLDecoder also turns "+" into a space; the input is returned unchanged only when the
         * UTF-8 charset is rejected.
         */
        fun decode(url: String): String {
            try {
                return URLDecoder.decode(url, "utf-8")
            } catch (e: UnsupportedEncodingException) {

            }
            return url
        }
    }
}
