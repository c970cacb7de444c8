/*
 * Downloads one file from the appdata server at SERVER_URL/path into filesDir/appdata, mirroring
 * the path's parent directory, with the same folder under the external cache as an extra load
 * location when that cache exists. Starting the task registers it with FilePurgeManager and renews
 * the file's expiry record before the download runs.
 */
package yo.lib.mp.model.appdata

import rs.lib.mp.file.DownloadParams
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StoragePaths
import yo.lib.mp.model.YoModel

class AppdataFileDownloadTask(val path: String, val expirationAgeMs: Long) : DownloadParams(AppdataServer.SERVER_URL + "/" + path, FsFile(StoragePaths.instance.getFilesDirPath(),  "appdata/" + PathUtils.getParentDirPath(path))) {

    init {
        val externalCache = StoragePaths.instance.getExternalCacheDirPath()
        extraLoadDir = if (externalCache != null) {
            FsFile(externalCache, "appdata/" + PathUtils.getParentDirPath(path))
        } else {
            null
        }
    }

    override fun doStart() {
        FilePurgeManager.addWatchedTask(this)
        // Pushes the expiry to now + expirationAgeMs on every start, so files still in use survive
        // purging.
        YoModel.appdataRepo.markFileUsage(path, expirationAgeMs)
        super.doStart()
    }
}
