/*
 * Loads saved location data from the options database on a background dispatcher and installs it
 * into LocationInfoCollection on the thread controller's thread. DbTransaction reads the stored
 * location JSON and every landscape location row in one transaction. doRun then posts a block that
 * clears the collection and the manager, adds the loaded infos with their city links, and reads
 * the repository JSON. If the manager has started, the block also applies it again. The task does
 * not finish when doRun returns; done() or errorFinish() ends it, and doAfterFinish clears
 * locationManager.loadTask. The Oxford location is added when it is absent, including after a
 * database error.
 */
package yo.lib.mp.model.location

import app.core.Clock
import app.core.Log2
import json.JsonCasts
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationManagerLoadTask(val locationManager: LocationManager) :
    CoroutineTask(Clock.getMainThreadController().backgroundDispatcher) {
    /**
     * Reads everything inside one database transaction and leaves the results in locationMap, json
     * and error for the caller to read after run() returns.
     */
    class DbTransaction : Runnable {
        val locationMap = HashMap<String, LocationInfo>()
        var json: JsonObject? = null

        var error: RsError? = null

        public override fun run() {
            val db = MpOptionsDatabaseAccess.db

            try {
                db.transaction {
                    // If the transaction rolls back, this hook reports to crash reporting and sets
                    // error, which doRun treats as a failed load.
                    afterRollback {
                        Log2.info("afterRollback()")
                        CrashReporting.recordException(
                            IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded.")
                        )
                        this@DbTransaction.error = RsError("error", "Error")
                    }
                    afterCommit { Log2.info("afterCommit()") }

                    try {
                        // The row keyed "location" holds the repository JSON; a missing row or a
                        // null json value leaves json null.
                        val entry = db.appdataFilesQueries.get("location").executeAsOneOrNull()
                        val jsonString = entry?.json ?: null
                        if (jsonString != null) {
                            json = JsonUtils.parseObject(jsonString)
                        }

                        val result = db.landscapeQueries.selectAllLocations().executeAsList()
                        for (landscapeEntry in result) {
                            // Rows whose JSON does not parse are skipped, so locationMap can have
                            // fewer entries than there are rows.
                            val locationInfo = LocationInfo.parseJsonString(landscapeEntry.json)
                            if (locationInfo != null) {
                                locationMap[landscapeEntry.locationId] = locationInfo
                            }
                        }
                    } catch (t: Exception) {
                        Log2.error(t.stackTraceToString())
                        // Rethrowing makes the transaction roll back, which runs the afterRollback
                        // hook that sets error; the outer catch then records the exception instead
                        // of passing it on.
                        throw t
                    }
                }
            } catch (t: Exception) {
                CrashReporting.recordException(t)
            }
        }
    }

    init {
        // The task finishes only through explicit done() or errorFinish() calls in doRun, not when
        // doRun returns.
        isAutoFinish = false
    }

    private fun addLocationInfos(locationMap: HashMap<String, LocationInfo>) {
        // Must run on the thread controller's thread, which is why doRun posts the call.
        Clock.getThreadController().checkThread()

        // Holds the copy() results of the loaded infos; the city lookups below fall back to this
        // map.
        val locationMap2 = LinkedHashMap<String?, LocationInfo>()
        for (entry in locationMap.entries) {
            locationMap2[entry.key] = entry.value.copy()
        }

        for (entry in locationMap2.entries) {
            val locationId = entry.key
            val info = entry.value
            info.threadController = Clock.getThreadController()
            val serverData = info.serverInfo
            // A district needs its city; a city missing from both the collection and the loaded
            // map skips only that district.
            if (serverData.isDistrict) {
                // The city id is normalized before the lookup, and a city found in the collection
                // is rebound to the current thread controller.
                val cityId = LocationId.normalizeIdOrNull(serverData.cityId)
                var cityInfo = LocationInfoCollection.getOrNull(cityId)
                if (cityInfo != null) {
                    cityInfo.threadController = Clock.getThreadController()
                }
                if (cityInfo == null) {
                    cityInfo = locationMap2[cityId]
                    if (cityInfo == null) {
                        val cr = CrashReporting
                        cr.setStringKey("id", locationId)
                        cr.setStringKey("cityId", cityId)
                        cr.recordException(IllegalStateException("cityInfo missing"))
                        continue
                    }
                    // A city taken from the loaded map is put into the collection first, so later
                    // districts of the same city find it there.
                    LocationInfoCollection.put(cityInfo)
                }
                info.cityInfo = cityInfo
            }
            // An id already in the collection keeps its existing entry. For example, a city added
            // above for a district is not added a second time when its own entry comes up.
            if (LocationInfoCollection.getOrNull(locationId) == null) {
                LocationInfoCollection.put(info)
            }
        }
        this.addOxfordIfMissing()
    }

    /**
     * Adds the default Oxford location when the collection does not contain it.
     */
    private fun addOxfordIfMissing() {
        // Oxford is identified by the id gn:2640729, the same id that appears in its JSON below.
        if (LocationInfoCollection.getOrNull("gn:2640729") == null) {
            val json = "        {\n" +
                "            \"landscape\": \"com.yowindow.village\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:2640729\",\n" +
                "                \"name\": \"Oxford\",\n" +
                "                \"path\": \"2635167/6269131/2640729\",\n" +
                "                \"latitude\": \"51.75\",\n" +
                "                \"longitude\": \"-1.26\",\n" +
                "                \"e_time_zone\": \"01:00\",\n" +
                "                \"season_map\": " +
                "\"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                "                \"icao\": \"EGTK\",\n" +
                "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                "            }\n" +
                "        }"
            val o = JsonCasts.asJsonObject(JsonUtils.parseJson(json))
            val info = LocationInfo(null)
            val locationCreated = info.readJson(o)
            // If readJson returns false, the built-in JSON produced no location, and this is
            // raised as a RuntimeException.
            if (!locationCreated) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.put(info)
        }
    }

    protected override fun doAfterFinish() {
        locationManager.loadTask = null
    }

    protected override fun doFinish(event: TaskEvent) {
        locationManager.apply()
    }

    /**
     * On a database error only the default Oxford location is added.
     */
    override fun doRun() {
        try {
            val db = DbTransaction()
            db.run()
            // A cancelled task returns without finishing and without touching the collection.
            if (isCancelled) return
            val error = db.error
            if (error != null) {
                // errorFinish ends the task before the posted block adds Oxford.
                errorFinish(error)
                // if there is error we set default location
                Clock.getThreadController().post {
                    val collection = LocationInfoCollection
                    // isLoading is true while the collection is being changed and is reset
                    // afterwards.
                    collection.isLoading = true
                    this.addOxfordIfMissing()
                    collection.isLoading = false
                }
                return
            }
            val locationMap = db.locationMap
            // An empty map, including one where every row failed to parse, marks a first launch.
            locationManager.repository.isFirstLaunch = locationMap.isEmpty()

            Clock.getThreadController().post {
                val collection = LocationInfoCollection
                collection.isLoading = true
                // The collection and the manager are emptied before the loaded data is added, so
                // that data replaces what was there.
                LocationInfoCollection.getMap().clear()
                locationManager.clear()
                addLocationInfos(locationMap)
                val json = db.json
                if (json != null) {
                    locationManager.repository.readJson(json)
                }
                if (locationManager.isStarted) {
                    // A started manager has every delta flag set and is applied again so that it
                    // picks up the new data.
                    locationManager.requestDelta().setAll(true)
                    locationManager.apply()
                }
                collection.isLoading = false
                // done() is called only from inside the posted block, so the task finishes after
                // the collection is filled.
                done()
            }
        } catch (t: Exception) {
            // Errors are logged and rethrown to the task framework.
            Log2.error(t.stackTraceToString())
            throw t
        }
    }
}
