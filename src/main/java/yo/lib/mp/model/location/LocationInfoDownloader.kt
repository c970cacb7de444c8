package yo.lib.mp.model.location

/**
 * Downloads the server info of a location by its id; clientItem tells the server what asked for
 * it.
 */
abstract class LocationInfoDownloader {
    abstract fun download(locationId: String, clientItem: String)
}
