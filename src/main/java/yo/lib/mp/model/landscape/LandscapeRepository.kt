/*
 * Loads stored landscape records from the options database into the shared
 * LandscapeInfoCollection, and writes modified entries back. LoadTask loads native infos, reads
 * every landscape row, creates any missing LandscapeInfo, then reads the options JSON. When the
 * task finishes it marks the collection's init complete and clears the repository's loadTask. Once
 * start() registers the listener, each collection delta is reduced to the ids with at least one
 * modified entry, and those entries are written in one background transaction.
 */
package yo.lib.mp.model.landscape

import app.core.Clock
import app.core.Log2
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.model.Landscape
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LandscapeRepository() {
    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var loadNativeLandscapeInfos: () -> Unit
    /**
     * Set by readOptionsJson from the record stored under the "landscape" key; stays null when no
     * record exists.
     */
    var optionsJson: JsonObject? = null
    /**
     * Created with the repository and reset to null in LoadTask.doAfterFinish, so null means the
     * load task has finished.
     */
    var loadTask: LoadTask? = LoadTask(this)
    private val onLandscapeCollectionChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Both casts are unchecked: any other event or delta type throws ClassCastException
            // here.
            val event = value as DeltaEvent
            val delta = event.delta as LandscapeInfoCollectionDelta

            val dirty = HashSet<String>()
            for (k in delta.map.keys) {
                val deltaList = delta.map[k]
                // A key with no delta list is reported and skipped, so one bad entry does not stop
                // the other ids from being saved.
                if (deltaList == null) {
                    CrashReporting.report(IllegalStateException("deltas missing"))
                    continue
                }
                for (i in 0 until deltaList.size) {
                    val landscapeInfoDelta = deltaList[i]
                    // One modified delta is enough to mark the id dirty. For example, id "a" with
                    // deltas [unmodified, modified] is saved, and id "b" with only unmodified
                    // deltas is not.
                    if (landscapeInfoDelta.isModified) {
                        dirty.add(k)
                        break
                    }
                }
            }
            // When nothing is modified, no write task is launched.
            if (dirty.isEmpty()) {
                return
            }
            handleCollectionChange(dirty)
        }
    }

    class LoadTask(val repository: LandscapeRepository) : CoroutineTask(Clock.dispatcher)
    {
        override fun doFinish(e: TaskEvent) {
            // A failed run throws IllegalArgumentException here, so initComplete is reached only
            // after a successful load.
            require(isSuccess)
            LandscapeInfoCollection.initComplete()
        }

        override fun doAfterFinish() {
            repository.loadTask = null
        }

        override fun doRun() {
            NativeLandscapeInfos.load()
            val t = Clock.currentTimeMillis()
            val q = MpOptionsDatabaseAccess.db.landscapeGroupQueries
            // A query failure is reported and treated as zero rows, so the task still reads the
            // options and can succeed.
            val list: List<Landscape> = try {
                q.selectAllLandscapes().executeAsList()
            } catch (e: Exception) {
                CrashReporting.report(e)
                emptyList()
            }
            for (s in list) {
                val landscapeId = s.landscapeId
                var info = LandscapeInfoCollection.getOrNull(landscapeId)
                // A row with no matching info gets a new one registered in the collection before
                // readInfo fills it.
                if (info == null) {
                    info = LandscapeInfo(landscapeId)

                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, s)
            }

            // An options read failure is reported and does not fail the load.
            try {
                repository.readOptionsJson()
            } catch (e: Exception) {
                CrashReporting.report(e)
            }

            // The elapsed time covers the row read and the options read together.
            Log2.log(LOG_TAG, "readFromDatabase: ${list.size} records in ${Clock.currentTimeMillis() - t} ms")
        }
    }

    private fun handleCollectionChange(dirty: MutableSet<String>) {
        Log2.log(LOG_TAG, "handleLandscapeChange: count=${dirty.size}")
        // copy the changed landscapes for the write task
        val landscapes = ArrayList<LandscapeInfo>()
        for (k in dirty) {
            val info = LandscapeInfoCollection.getOrNull(k)
            // If a dirty id is no longer in the collection, this throws IllegalStateException
            // before any write task starts.
            checkNotNull(info)
            landscapes.add(info.copy())
        }
        // launch save task
        object : CoroutineTask(Clock.dispatcher) {
            override fun doRun() {
                val q = MpOptionsDatabaseAccess.db.landscapeGroupQueries
                // All dirty rows share one transaction, so they commit together or not at all.
                q.transaction {
                    for (info in landscapes) {
                        // Each view writes itself into its own JSON object, and the array is
                        // stored as a single string column.
                        val views = ArrayList<JsonObject>()
                        for (view in info.views) {
                            val json = LinkedHashMap<String, JsonElement>()
                            view.writeJson(json)
                            views.add(JsonObject(json))
                        }
                        val viewsJson = JsonUtils.toJsonString(JsonArray(views))
                        // Booleans are stored as 1/0. Orientation 1 goes to portraitInfo and
                        // orientation 2 to landscapeInfo, matching readInfo.
                        q.insertLandscape(
                            landscape_id = info.id,
                            isNew = if (info.isNew) 1 else 0,
                            isNotified = if (info.isNotified) 1 else 0,
                            likeStatus = info.likeStatus.status.toLong(),
                            isReloadPending = if (info.isRedownloadPending) 1 else 0,
                            timestamp = info.timestamp,
                            portraitInfo = info.getOrientationInfo(1).toJsonString(),
                            landscapeInfo = info.getOrientationInfo(2).toJsonString(),
                            filesExpirationGmt = info.filesExpirationGmt,
                            trialDaysCounter = info.trialDaysCounter.toLong(),
                            0,
                            trialTimestamp = info.trialTimestamp,
                            serverJson = info.serverInfo?.toJsonString(),
                            viewsJson = viewsJson,
                            customJson = JsonUtils.toJsonStringOrNull(info.customJson),
                            isRewardedTrial = if (info.isRewardedTrial) 1 else 0,
                            openCounter = info.openCounter.toLong(),
                            serverVersionCheckTimestamp = info.serverVersionCheckTimestamp
                        )
                    }
                }
            }
        }.start()
    }

    /**
     * Stores the text under the "landscape" key. A null text skips the insert, so the transaction
     * writes nothing.
     */
    class WriteOptionsJsonTask(private val jsonText: String?): CoroutineTask(Clock.dispatcher) {
        override fun doRun() {
            val q = MpOptionsDatabaseAccess.db
            q.transaction {
                afterRollback {}
                afterCommit {}
                if (jsonText != null) {
                    q.appdataFilesQueries.insert("landscape", jsonText)
                }
            }
        }
    }


    /**
     * Copies one row onto info. Nonzero integers become true and a null timestamp becomes 0.
     * Orientation infos change only when their JSON parses, so earlier values are otherwise kept.
     */
    private fun readInfo(info: LandscapeInfo, landscape: Landscape) {
        info.isNew = landscape.isNew != 0L
        info.isNotified = landscape.isNotified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(landscape.likeStatus.toInt())
        info.isRedownloadPending = landscape.isReloadPending != 0L
        info.trialDaysCounter = landscape.trialDaysCounter.toInt()
        info.openCounter = landscape.openCounter.toInt()
        info.timestamp = landscape.timestamp ?: 0L
        info.trialTimestamp = landscape.trialTimestamp
        info.serverVersionCheckTimestamp = landscape.serverVersionCheckTimestamp
        info.isRewardedTrial = landscape.isRewardedTrial != 0L
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(landscape.portraitInfo)?.let {  info.setOrientationInfo(1, it) }
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(landscape.landscapeInfo)?.let { info.setOrientationInfo(2, it) }
        info.filesExpirationGmt = landscape.filesExpirationGmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(landscape.serverJson)
        // Views are matched by their "id": an existing view is updated in place, and an unknown id
        // gets a new view attached to info.
        JsonUtils.parseArray(landscape.viewsJson)?.let {
            for (i in 0 until it.size) {
                val item = it[i]
                val viewId = JsonUtils.getString(item, "id")
                var view = info.findViewById(viewId)
                if (view == null) {
                    view = LandscapeViewInfo(info)
                    info.addView(view)
                }
                // An array element that is not a JSON object throws ClassCastException.
                view.readJson(item as JsonObject)
            }
        }
        info.customJson = JsonUtils.parseObjectOrNull(landscape.customJson)
    }

    /**
     * Runs synchronously on the caller's thread. A missing record leaves optionsJson null.
     */
    fun readOptionsJson() {
        val db = MpOptionsDatabaseAccess.db
        db.transaction {
            afterRollback {}
            afterCommit {}
            val dataRecord = db.appdataFilesQueries.get("landscape").executeAsOneOrNull()
            val json = dataRecord?.json
            this@LandscapeRepository.optionsJson = JsonUtils.parseObjectOrNull(json)
        }
    }

    fun removeLandscape(landscapeId: String) {
        // Deletes only the database row on the caller's thread; LandscapeInfoCollection is not
        // touched here.
        MpOptionsDatabaseAccess.db.landscapeGroupQueries.deleteLandscape(landscapeId)
        Log2.log(LOG_TAG, "removeLandscape: " + landscapeId + " removed")
    }

    fun start() {
        // Until this runs, collection changes are not saved.
        LandscapeInfoCollection.onChange.addListener(onLandscapeCollectionChange)
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }

}
