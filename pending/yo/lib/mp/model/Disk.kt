package yo.lib.mp.model

import rs.lib.mp.file.FsFile
import rs.lib.mp.file.StoragePaths

/**
 * The app's landscape folders on disk, chosen by type: 1 the authored landscapes on shared
 * storage (Android before 10), 3 the landscape thumbnails, 4 the recent landscapes (imported or
 * downloaded), 6 the authored landscapes in the app's own files (Android 10 and later).
 * Folders are not created here; callers make them when they write.
 */
object Disk {
    const val AUTHORED_SHARED = 1
    const val THUMBNAILS = 3
    const val RECENT = 4
    const val AUTHORED = 6

    /**
     * The app's folder name, relative to shared storage or to an app storage root.
     */
    @JvmStatic
    fun getStoragePath(): String = "YoWindow"

    @JvmStatic
    fun getStorageDirPath(type: Int): String = when (type) {
        AUTHORED_SHARED -> StoragePaths.getExternalStorageDirPath() + "/" + getStoragePath() + "/landscape/my"
        THUMBNAILS -> StoragePaths.getFilesDirPath() + "/landscape/thumbnails"
        RECENT -> StoragePaths.getFilesDirPath() + "/landscape/recent"
        AUTHORED -> StoragePaths.getFilesDirPath() + "/landscape/my"
        else -> throw IllegalArgumentException("Unknown storage dir type $type")
    }

    @JvmStatic
    fun getStorageDir(type: Int): FsFile = FsFile(getStorageDirPath(type))
}
