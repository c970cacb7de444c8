/*
 * Starts a foreground LocationInfoDownloadTask for a location id and marks the client item with a
 * "_w" suffix; no finish callback is attached here.
 */
package yo.lib.mp.model.location

class SimpleLocationInfoDownloader : LocationInfoDownloader() {
	override fun download(locationId: String, clientItem: String) {
		val request = ServerLocationInfoRequest(locationId)
		request.isBackground = false
		request.clientItem = clientItem + "_w"
		val task = LocationInfoDownloadTask(request)
		task.start()
	}
}
