/*
 * Saves location state to a database on a worker thread, batching changes that arrive on the main
 * thread. Listeners on LocationInfoCollection queue added or changed ids in writeList and removed
 * ids in deleteList, and scheduleWriteJson flags a full JSON snapshot; each of these invalidates
 * validateAction, which wraps validate. validate turns the queued state into one WriteTask, swaps
 * in fresh queues and starts the task together with writeTransactionTask. When the task finishes,
 * onWriteTaskFinish starts another task if more work was queued meanwhile, or else ends the
 * transaction. readJson and formatJson restore and produce the stored JSON text for the home,
 * selected, geo, IP and recent locations.
 */
package yo.lib.mp.model.location

import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ControlledFunction
import app.telemetry.CrashReporting
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationRepository(val locationManager: LocationManager) {
    var isFirstLaunch = false
    /**
     * True only while readPropertiesJson is applying stored values to locationManager.
     */
    var isReadingProperties = false
    /**
     * Started by validate when a write begins and marked done only when a finished WriteTask
     * leaves nothing queued, so it can span several chained tasks; isRestartAllowed lets it start
     * again for the next batch.
     */
    val writeTransactionTask = NoOpTask()
    /**
     * Ids whose info must be inserted; replaced with a new list whenever a task is created, so the
     * running task keeps the old batch while new changes go to the new list.
     */
    private var writeList = mutableListOf<String>()
    /**
     * Ids to delete, handed to the task and replaced in the same way as writeList.
     */
    private var deleteList = mutableListOf<String>()
    private var isJsonWritePending = false
    /**
     * Non-null while a WriteTask runs; validate returns early while it is set, and only
     * onWriteTaskFinish clears it or replaces it.
     */
    private var currentWriteTask: Task2? = null
    private val validateAction = ControlledFunction(this::validate, "LocationRepository.validate")
    /**
     * Runs on the main thread when the current task finishes; this is where work queued during the
     * run gets written.
     */
    private val onWriteTaskFinish: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            assertMainThread()
            val task = checkNotNull(currentWriteTask)
            // Detached so the finished task no longer calls back into this repository.
            task.onFinishSignal.remove(this)
            if (writeList.size != 0 || deleteList.size != 0 || isJsonWritePending) {
                Log2.info(LOG_TAG, "restarting write task ...")
                // This path keeps writeTransactionTask running, because the new task continues the
                // same transaction.
                val task = createWriteTaskIfRequired()
                if (task != null) {
                    writeList = mutableListOf()
                    currentWriteTask = task
                    task.start()
                }
            } else {
                // The transaction is done only when a finished task leaves no queued ids, pending
                // deletes or pending JSON write.
                currentWriteTask = null
                writeTransactionTask.done()
            }
        }
    }

    /**
     * Must be built on the main thread. Every handler fails its check if the collection is still
     * loading, so bulk loads must not fire these events.
     */
    init {
        Clock.mainThreadController().assertThread()
        LocationInfoCollection.onInfoAdded.add(object : ObjectEventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                check(!LocationInfoCollection.isLoading)
                onLocationInfoAdded(value)
            }
        })
        LocationInfoCollection.onInfoRemoved.add(object : ObjectEventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                check(!LocationInfoCollection.isLoading)
                onLocationInfoRemoved(value)
            }
        })
        LocationInfoCollection.onChange.add(object: ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                check(!LocationInfoCollection.isLoading)
                // A change event carries a Delta; each changed info is looked up by id and queued
                // for rewrite.
                val data = (value as DataEvent).data as LocationInfoCollection.Delta
                for (info in data.infoDeltas) {
                    onLocationInfoChange(LocationInfoCollection[info.id])
                }
            }
        })
    }

    private fun assertMainThread() {
        Clock.mainThreadController().assertThread()
    }

    /**
     * Requires a started locationManager. Infos are serialized and the JSON text is formatted here
     * on the main thread, so the worker writes a snapshot taken at this moment. Example: writeList
     * [a, b], empty deleteList, no JSON pending gives a task with two parcels, an empty delete
     * list and null jsonText. With nothing queued it returns null and leaves all state unchanged.
     */
    private fun createWriteTaskIfRequired(): WriteTask? {
        check(locationManager.isStarted)

        var isWriteNeeded = deleteList.isNotEmpty()
        var infoParcels: List<LocationInfoParcel>? = null
        if (writeList.isNotEmpty()) {
            infoParcels = LocationInfoParcel.listFromIds(writeList)
            isWriteNeeded = true
        }
        var jsonText: String? = null
        if (isJsonWritePending) {
            jsonText = formatJson()
            isWriteNeeded = true
        }
        if (!isWriteNeeded) return null

        // The current list is captured before it is replaced, so the task owns it and later
        // deletes go to the new list.
        val deleteList = deleteList
        this.writeList = mutableListOf()
        this.deleteList = mutableListOf()

        isJsonWritePending = false

        val task = WriteTask(infoParcels, deleteList, jsonText)
        task.name = LOG_TAG + ".write"
        task.onFinishSignal.add(onWriteTaskFinish)
        return task
    }

    private fun onLocationInfoAdded(info: LocationInfo) {
        assertMainThread()
        writeList.add(info.id)
        validateAction.invalidate()
    }

    private fun onLocationInfoChange(info: LocationInfo) {
        assertMainThread()
        Log2.info(LOG_TAG, "onLocationInfoChanged: ${info.id}")
        scheduleWriteLocationInfo(info.id)
    }

    private fun onLocationInfoRemoved(info: LocationInfo) {
        assertMainThread()
        Log2.info(LOG_TAG, "onLocationInfoRemoved: ${info.id}")
        scheduleDelete(info.id)
    }

    /**
     * Does nothing on null. Every field is optional; a missing key leaves the matching
     * locationManager value at its default or current value.
     */
    private fun readPropertiesJson(json: JsonObject?) {
        assertMainThread()
        if (json == null) return
        isReadingProperties = true

        // Cleared first so that, when homeLocationId is missing or unknown, no stale fixed home
        // remains.
        locationManager.setFixedHomeId(null)
        locationManager.isGeoLocationOn = JsonUtils.getBoolean(json, "geoLocationEnabled", false)

        val geoLocationInfoJson = JsonUtils.getByPath(json, "geoLocation")
            ?.let { it.jsonObject }
        val lastGeoLocationJson = JsonUtils.getByPath(json, "lastGeoLocation")
            ?.let { it.jsonObject }
        // The geo info is read and applied only when at least one of its two objects is present.
        if (geoLocationInfoJson != null || lastGeoLocationJson != null) {
            locationManager.geoLocationInfo.readJson(geoLocationInfoJson, lastGeoLocationJson)
            locationManager.geoLocationInfo.apply()
        }
        val ipLocationInfoJson = JsonUtils.getByPath(json, "ipLocation")
            ?.let { it.jsonObject }
        if (ipLocationInfoJson != null) {
            // The IP info is created and stored on first use.
            val info = locationManager.ipLocationInfo ?: IpLocationInfo().also { locationManager.ipLocationInfo = it }
            info.readJson(ipLocationInfoJson)
        }

        val homeId = JsonUtils.getString(json, "homeLocationId")
        if (homeId != null) {
            val homeInfo = LocationInfoCollection.getOrNull(homeId)
            if (homeInfo != null) {
                // A DuplicateRecentLocationException is logged and reported, and reading goes on
                // with the remaining properties.
                try {
                    locationManager.setFixedHomeId(homeId)
                } catch (e: DuplicateRecentLocationException) {
                    Log2.error(e)
                    CrashReporting.instance.recordException(e)
                }
            } else {
                Log2.warn("home not found in LocationInfoCollection, homeId=${homeId}")
            }
        }

        var selectedId: String? = JsonUtils.getString(json, "selectedId")
        if (selectedId != null) {
            // The existence check uses the resolved id, but the raw id is stored. Example: "#home"
            // that resolves to a known info stays "#home"; an unknown id falls back to the fixed
            // home id or, if none, to "#home".
            val resolvedSelectedId = locationManager.resolveId(selectedId)
            selectedId = if (LocationInfoCollection.getOrNull(resolvedSelectedId) != null) selectedId
            else {
                Log2.warn("selectedId not found in LocationInfoCollection, resolvedSelectedId=$resolvedSelectedId")
                locationManager.getFixedHomeId() ?: "#home"
            }
            locationManager.selectedId = selectedId
        }
        isReadingProperties = false
    }

    /**
     * Rebuilds recentLocations from at most the first 70 array entries; "location" must be a JSON
     * array. Entries that are not objects, that have no info, or that repeat an id are reported
     * and skipped, while a missing id or a normalized id without the "gn:" prefix throws.
     */
    private fun readRecentLocationsJson(json: JsonObject?) {
        assertMainThread()

        if (json == null) return

        val array = JsonUtils.getByPath(json, "location") as JsonArray
        val length = min(array.size, 70)

        locationManager.recentLocations = ArrayList()

        var doSort = false
        var favoritesLastIndex = -1
        var recentFirstIndex = -1
        for (i in 0 until length) {
            val element = array[i]
            if (element !is JsonObject) {
                CrashReporting.instance.apply {
                    setStringKey("ob", element.toString())
                    recordException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                }
                continue
            }
            val id = JsonUtils.getString(array[i] as JsonObject, "id") ?: throw NullPointerException("id is null")
            val isFavorite = JsonUtils.getBoolean(array[i] as JsonObject, "isFavorite", false)
            val id2 = LocationId.normalizeIdNotNull(id)
            if (LocationInfoCollection.getOrNull(id2) == null) {
                Log2.warn("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=$id2")
                CrashReporting.instance.apply {
                    setStringKey("id", id2)
                    recordException(IllegalStateException("info missing, location restore skipped"))
                }
                continue
            }
            if (!id2.startsWith("gn:")) {
                throw IllegalStateException("gn missing, id=$id2")
            }
            if (locationManager.recentLocationMap[id2] != null) {
                CrashReporting.instance.apply {
                    setStringKey("id", id2)
                    recordException(IllegalStateException("Location is already added"))
                }
                continue
            }
            // Tracks the last favorite index and the first non-favorite index among accepted
            // entries (indices count skipped entries too). Example: [favorite, recent, favorite]
            // gives last favorite 0 and first recent 1 at i=1, which sets doSort; at i=2 the last
            // favorite becomes 2, above 1, so the misorder is reported.
            if (isFavorite) {
                favoritesLastIndex = i
            } else if (!isFavorite && recentFirstIndex == -1) {
                recentFirstIndex = i
            }
            if (favoritesLastIndex != -1 && recentFirstIndex != -1) {
                if (DebugFlags.assertsEnabled && !(favoritesLastIndex < recentFirstIndex)) throw IllegalStateException("Recent locations must be located below favorites")

                if (favoritesLastIndex > recentFirstIndex) {
                    CrashReporting.instance.apply {
                        setStringKey("f_r", "$favoritesLastIndex, $recentFirstIndex")
                        recordException(RuntimeException("Recent locations must be located below favorites"))
                    }
                }

                // Set as soon as both kinds are seen, even when they are already in order.
                doSort = true
            }
            locationManager.recentLocations.add(id2)
            val location = LocationManager.RecentLocation(isFavorite)
            locationManager.recentLocationMap[id2] = location
        }
        // compareValues on the negated flag puts false (favorite) before true; sortWith is stable,
        // so order within each group is kept.
        if (doSort && locationManager.recentLocations.size > 1) {
            // favorites first, then the rest
            locationManager.recentLocations.sortWith(kotlin.Comparator { o0, o1 ->
                compareValues(checkNotNull(locationManager.recentLocationMap[o0]).isFavorite.not(), checkNotNull(locationManager.recentLocationMap[o1]).isFavorite.not()
                )
            })
        }
    }

    /**
     * An id is queued for deletion once and dropped from writeList. If it is added again later it
     * sits in both lists, and because WriteTask deletes before it inserts, the new info is what
     * ends up stored.
     */
    private fun scheduleDelete(id: String) {
        if (!deleteList.contains(id)) deleteList.add(id)
        writeList.remove(id)
        validateAction.invalidate()
    }

    private fun scheduleWriteLocationInfo(id: String) {
        if (!writeList.contains(id)) writeList.add(id)
        validateAction.invalidate()
    }

    /**
     * Called through validateAction on the main thread. While a task runs it does nothing;
     * onWriteTaskFinish picks up whatever was queued meanwhile.
     */
    private fun validate() {
        assertMainThread()
        if (currentWriteTask != null) return
        val task = createWriteTaskIfRequired()
        if (task != null) {
            writeTransactionTask.isRestartAllowed = true
            writeTransactionTask.start()
            currentWriteTask = task
            task.start()
        }
    }

    /**
     * geoLocation is always written; ipLocation only when locationManager has one.
     */
    private fun writePropertiesJson(json: MutableMap<String, JsonElement>) {
        assertMainThread()
        JsonUtils.putBooleanIfChanged(json, "geoLocationEnabled", locationManager.isGeoLocationOn, false)
        JsonUtils.putString(json, "homeLocationId", locationManager.getFixedHomeId())
        JsonUtils.putString(json, "selectedId", locationManager.selectedId)
        var childJson = mutableMapOf<String, JsonElement>()
        locationManager.geoLocationInfo.writeJson(childJson)
        json["geoLocation"] = JsonObject(childJson)
        if (locationManager.ipLocationInfo != null) {
            childJson = mutableMapOf()
            locationManager.ipLocationInfo?.writeJson(childJson)
            json["ipLocation"] = JsonObject(childJson)
        }
    }

    /**
     * Writes favorites and recents in list order without sorting. Ids with no info in the
     * collection are left out, yet each id must have a map entry or checkNotNull throws.
     * isFavorite is written only for favorites, matching the reader's default of false.
     */
    private fun writeRecentLocationsJson(json: MutableMap<String, JsonElement>) {
        Log2.info("LocationManager", "writeRecentLocationsJson: ${locationManager.recentLocations.size}")
        val array = mutableListOf<JsonElement>()
        json["location"] = JsonArray(array)
        val validationIdList = mutableListOf<String>()
        val length = locationManager.recentLocations.size
        var recentFirstIndex = -1
        var favoritesLastIndex = -1
        for (i in 0 until length) {
            val id = locationManager.recentLocations[i]
            val location = checkNotNull(locationManager.recentLocationMap[id])

            val locationInfo = LocationInfoCollection.getOrNull(id)
            if (locationInfo == null) continue

            val element = mutableMapOf<String, JsonElement>()

            JsonUtils.putString(element, "id", id)

            val isFavorite = location.isFavorite
            if (isFavorite) {
                favoritesLastIndex = i
            } else if (!isFavorite && recentFirstIndex == -1) {
                recentFirstIndex = i
            }

            if (favoritesLastIndex != -1 && recentFirstIndex != -1) {
                if (DebugFlags.assertsEnabled && !(favoritesLastIndex < recentFirstIndex)) throw IllegalStateException("Recent locations must be located below favorites")

                if (favoritesLastIndex > recentFirstIndex) {
                    CrashReporting.instance.apply {
                        setStringKey("f_r", "$favoritesLastIndex, $recentFirstIndex")
                        recordException(RuntimeException("Recent locations must be located below favorites"))
                    }
                }
            }

            if (isFavorite) {
                JsonUtils.putBooleanIfChanged(element, "isFavorite", true, false)
            }
            // With checks enabled, an id repeated in recentLocations throws instead of being
            // written twice.
            if (DebugFlags.checksEnabled) {
                if (validationIdList.contains(id)) throw IllegalStateException("Duplicate location $id")
                validationIdList.add(id)
            }

            array.add(JsonObject(element))
        }
    }

    /**
     * Properties sit at the top level and recent locations under "recentLocations", the same
     * layout readJson expects.
     */
    fun formatJson(): String {
        val json = mutableMapOf<String, JsonElement>()
        writePropertiesJson(json)
        val recentJson = mutableMapOf<String, JsonElement>()
        writeRecentLocationsJson(recentJson)
        JsonUtils.putObject(json, "recentLocations", JsonObject(recentJson))
        return JsonUtils.toJsonString(JsonObject(json))
    }

    /**
     * Recent locations are restored before properties; readPropertiesJson gets the whole parent
     * object.
     */
    fun readJson(parent: JsonObject) {
        val recentJson = JsonUtils.getObject(parent, "recentLocations")
        readRecentLocationsJson(recentJson)
        readPropertiesJson(parent)
    }

    /**
     * Only sets a flag; the text is built when the next task is created, so several calls before
     * then lead to one write.
     */
    fun scheduleWriteJson() {
        isJsonWritePending = true
        validateAction.invalidate()
    }

    /**
     * An info id paired with the JSON text taken from the collection when the parcel was made.
     */
    data class LocationInfoParcel constructor(val id: String, val json: String) {
        companion object {
            /**
             * Each id must be present in LocationInfoCollection when this is called.
             */
            fun listFromIds(ids: List<String>): List<LocationInfoParcel> {
                val list = mutableListOf<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfoCollection[id]
                    list.add(LocationInfoParcel(id, info.toJsonString()))
                }
                return list;
            }
        }
    }

    /**
     * Runs on the worker thread and applies one batch in a single database transaction: deletes
     * first, then inserts, then the "location" appdata row with the snapshot text.
     */
    inner class WriteTask(
        val infoParcels: List<LocationInfoParcel>?,
        val deleteList: List<String>,
        val jsonText: String?
    ) : CoroutineTask(Clock.workerThread()) {

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                // A rollback is reported, and that batch is not queued again.
                afterRollback {
                    CrashReporting.instance.recordException(
                        IllegalStateException("LocationRepository transaction error, LocationManager state was not saved.")
                    )
                }
                afterCommit {
                }
                for (id in deleteList) {
                    db.landscapeQueries.deleteLocation(id)
                }
                if (infoParcels != null) {
                    for (infoParcel in infoParcels) {
                        // A failed insert is reported and skipped, so the other parcels and the
                        // JSON row are still written in the same transaction.
                        try {
                            db.landscapeQueries.insertLocation(infoParcel.id, infoParcel.json)
                        } catch (e: Exception) {
                            CrashReporting.instance.recordException(e)
                        }
                    }
                }
                if (jsonText != null) {
                    db.appdataFilesQueries.insert("location", jsonText)
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LocationRepository"
    }
}
