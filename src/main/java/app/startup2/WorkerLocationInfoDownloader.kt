/*
 * Turns each location info download request into queued background worker work, passing the id and
 * client item through unchanged.
 */
package app.startup2

import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.location.LocationInfoDownloader

/**
 * Downloads location info through a background worker.
 */
class WorkerLocationInfoDownloader : LocationInfoDownloader() {
    public override fun download(locationId: String, clientItem: String) {
        DownloadLocationInfoWorker.enqueueDownload(locationId, clientItem)
    }
}
