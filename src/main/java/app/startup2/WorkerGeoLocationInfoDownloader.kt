/*
 * Passes geo location info downloads for a location fix to a background worker and remembers the
 * last requested fix. A download counts as pending only while the worker reports it active and a
 * fix has been requested.
 */
package app.startup2

import location.monitor.LocationFix
import yo.host.worker.DownloadGeoLocationInfoWorker
import yo.lib.mp.model.location.GeoLocationInfoDownloader

class WorkerGeoLocationInfoDownloader : GeoLocationInfoDownloader() {
    private var pendingLocation: LocationFix? = null

    override fun isPending(): Boolean =
        DownloadGeoLocationInfoWorker.isDownloadActive && pendingLocation != null

    override fun cancel() {
        DownloadGeoLocationInfoWorker.cancelDownload()
    }

    /**
     * Disposing only cancels the worker download.
     */
    override fun dispose() {
        cancel()
    }

    /**
     * Each call replaces the remembered fix and enqueues the fix's coordinates, altitude and
     * accuracy.
     */
    override fun download(location: LocationFix, download: Boolean) {
        pendingLocation = location
        DownloadGeoLocationInfoWorker.enqueueDownload(
            location.latitude,
            location.longitude,
            location.altitude,
            location.accuracy,
            "wlid"
        )
    }

    override fun getPendingLocation(): LocationFix? {
        return pendingLocation
    }
}
