package rs.lib.mp.file

/**
 * Names a downloadable resource pack: the zip "<name>_<version>.zip" under [serverDirUrl], kept
 * unpacked in [localDirPath] below the app's files dir.
 */
class PackDescriptor(val name: String, val version: Int, val serverDirUrl: String, val localDirPath: String) {

    /** A fresh task that downloads the pack (or finds it cached) and unpacks it. */
    fun createDownloadTask(): ZipDownloadTask {
        return ZipDownloadTask(name, version, serverDirUrl, localDirPath)
    }
}
