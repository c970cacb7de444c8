/*
 * Records which parts of one location's info changed: everything, server data, station info or
 * landscape, plus the landscape items that are new or need reloading, and renders this as text for
 * logs.
 */
package yo.lib.mp.model.location

class LocationInfoDelta(val id: String) {
    @JvmField
    var all: Boolean = false

    var server: Boolean = false

    var stationInfo: Boolean = false

    var landscape: Boolean = false

    val landscapeItems: MutableList<ServerLocationInfo.LandscapeItem> = ArrayList<ServerLocationInfo.LandscapeItem>()

    override fun toString(): String {
        var result = "id=$id"
        if (all) result += ", all"
        if (server) result += ", server"
        if (landscape) result += ", landscape"
        if (stationInfo) result += ", stationInfo"
        if (landscapeItems.size != 0) {
            result += ", landscapeItems...\n"
            for (item in landscapeItems) {
                result += item.shortId + "/version=" + item.version + "/" + item.name + "\n"
            }
        }
        return result
    }
}
