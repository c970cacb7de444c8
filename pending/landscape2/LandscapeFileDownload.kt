package landscape2

import app.download.FileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

open class LandscapeFileDownload(
    val landscape: Landscape, fileName: String, type: Int) :
    FileDownloadTask(fileName, type, AppdataServer.SERVER_URL + "/" + UrlBuilder.toShortPath(landscape.requireInfo().id), "appdata/" + UrlBuilder.toShortPath(landscape.requireInfo().id)) {

    override fun doStart() {
        super.doStart()
        // Registration runs on the landscape's own thread, not the download thread.
        landscape.threadController.call {
            landscape.addTask(this)
        }
    }

    companion object UrlBuilder {
        private fun toShortPath(id: String): String {
            return "landscape/" + NativeLandscapeIds.findShortId(id)
        }
    }
}
