package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The landscapes that the server lists for a location, and which of them the user has yet to
 * hear about: those that are new and not yet notified. Once the user has been told (or the
 * notification is declined), all of them are marked notified.
 */
object LocationLandscapeUtil {
    /** Ids of the location's new landscapes that were not yet notified; empty when none. */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> =
        findLandscapes(locationId).filter { it.isNew && !it.isNotified }.map { it.id }.toTypedArray()

    /** Marks every landscape the server lists for the location as notified. */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        for (info in findLandscapes(locationId)) {
            if (info.isNotified) continue
            info.isNotified = true
            info.apply()
        }
    }

    private fun findLandscapes(locationId: String?): List<LandscapeInfo> {
        val info = LocationInfoCollection.getOrNull(locationId) ?: return emptyList()
        val items = info.serverInfo.landscapeItems ?: return emptyList()
        return items.mapNotNull { LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(it.shortId)) }
    }
}
