/*
 * Resolves the app's cache, files and external storage directories from the current context, and
 * checks whether a bundled asset exists. normalize returns its input unchanged.
 */
package rs.lib.mp.file

import android.os.Environment
import app.core.ActivityProvider

object StoragePaths {
    @JvmField
    val instance: StoragePaths = this

    fun normalize(path: String): String {
        return path
    }

    fun getCacheDirPath(): String {
        return ActivityProvider.getContext().cacheDir.absolutePath
    }

    fun getExternalCacheDirPath(): String? =
        ActivityProvider.getContext().externalCacheDir?.absolutePath

    fun getFilesDirPath(): String {
        return ActivityProvider.getContext().filesDir.absolutePath
    }

    fun getExternalStorageDirPath(): String {
        return Environment.getExternalStorageDirectory().toString()
    }

    fun exists(url: String): Boolean {
        var path = url
        if (path.startsWith("assets://")) {
            path = path.substring("assets://".length)
        }
        // A path with no separator throws IllegalStateException here instead of returning false.
        val parentDir = checkNotNull(PathUtils.getParentDirPath(path))
        val baseName = PathUtils.getBaseName(path)
        val assets = ActivityProvider.getContext().assets.list(parentDir)
        return assets?.contains(baseName) == true
    }
}
