/*
 * Migrates saved locations whose current-weather provider is "aeris" so that their StationInfo ids
 * carry an upper-case "PWS_" or "MID_" prefix. It walks every LocationInfo in
 * LocationInfoCollection's map and rewrites ids in place. For each location it changes, it marks
 * the delta. It then applies every location that has station info, then the collection, then the
 * location manager, in that order. Finally it sets a GeneralSettings flag and calls done().
 */
package app.migration

import app.core.Log2
import app.startup.Host
import rs.lib.mp.task.Task2
import v4.Logger
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralSettings

class FixAerisStationPrefixesTask : Task2() {
    override fun doStart() {
        Logger.log("FixAerisStationPrefixesTask.doStart()")
        val locationManager = Host.model.locationManager
        val m = LocationInfoCollection.getMap()
        for (location in m.values) {
            // Locations without station info are skipped entirely, including the apply() call at
            // the end of the loop body.
            val si = location.stationInfo ?: continue
            val providerId = location.getProviderId("current")
            Log2.info("station, id=${si.id}, location=${location.name}, provider=$providerId")
            if ("aeris" == providerId) {
                var dirty = false
                var id = si.id
                if (id != null && id.startsWith("pws:")) {
                    Log2.info("aeris \"pws:\" prefix stripped.")
                    id = id.substring(4)
                    dirty = true
                }
                // indexOf(...) != 0 means "does not start with", and the comparison is
                // case-sensitive. Example: "pws:KNYC1" becomes "KNYC1" above, then "PWS_KNYC1"
                // here, while "MID_42" or "PWS_7" pass unchanged and leave dirty false.
                if (id != null && (id.indexOf("PWS_") != 0) && (id.indexOf("MID_") != 0)) {
                    Log2.info("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                    id = "PWS_$id"
                    dirty = true
                }
                if (dirty) {
                    Log2.info("updating StationInfo.id with id=$id")
                    si.id = id
                    // Flagging stationInfo in the delta marks which part changed before apply()
                    // runs below.
                    val delta = location.requestDelta()
                    delta.stationInfo = true
                }
            }
            location.apply()
        }

        LocationInfoCollection.apply()
        locationManager.apply()

        // Set only after all the applies finish, so the flag is not recorded if an earlier step
        // throws.
        GeneralSettings.isFixAerisStationPrefixesMigrated = true
        done()
    }
}
