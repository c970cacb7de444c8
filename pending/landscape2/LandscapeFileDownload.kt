package landscape2

import rs.lib.mp.file.ZipDownloadTask
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

open class LandscapeFileDownload(
    val landscape: Landscape, fileName: String, type: Int) :
    ZipDownloadTask(fileName, type, AppdataServer.SERVER_URL + "/" + UrlBuilder.toShortPath(landscape.requireInfo().id), "appdata/" + UrlBuilder.toShortPath(landscape.requireInfo().id)) {

    override fun doStart() {
        super.doStart()
        // Registration runs on the landscape's own thread, not the download thread.
        landscape.threadController.post {
            landscape.addTask(this)
        }
    }

    companion object UrlBuilder {
        private fun toShortPath(id: String): String {
            return "landscape/" + NativeLandscapeIds.findShortId(id)
        }
    }
}
