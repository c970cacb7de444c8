package yo.lib.mp.model.landscape.showcase

import app.util2.AppInitializer
import kotlinx.serialization.SerializationException
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.log3.AppLog
import app.core.Clock
import app.model.LandscapeGroup
import app.model.LandscapeShowcase
import app.telemetry.CrashReporting
import app.time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LoadShowcaseTask

/**
 * Stores and gives access to the landscape showcase and its groups.
 * Starts [LoadShowcaseTask] to load the showcase.
 * Writes and reads showcase to the local database.
 * Notifies the world about the changes in the data structure.
 */
class LandscapeShowcaseRepository {
    /**
     * Event is dispatched when reading showcase database is finished
     */
    @JvmField
    val onReadShowcaseFinished = EventDispatcher()

    /**
     * Event is dispatched when [LoadShowcaseTask] is finished
     */
    @JvmField
    val onShowcaseLoadFinished = EventDispatcher()

    var showcaseModel = ShowcaseModel()
        private set

    /**
     * Non-null exactly while a load is in flight; cleared in onLoadTaskFinished, so it doubles as
     * the "loading" flag.
     */
    private var loadShowcaseTask: LoadShowcaseTask? = null
    private var readShowcaseTask: ReadTask? = null

    fun deleteShowcaseRecords() {
        AppLog.logTagged(LOG_TAG, "deleteShowcaseRecords")
        // Runs the database work directly on the calling thread, so it must not be called from the
        // main thread.
        AppInitializer.assertWorkerThread()
        // Both tables are cleared in one transaction so no groups are left pointing at a deleted
        // showcase.
        MpOptionsDatabaseAccess.db.transaction {
            MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.deleteAllGroups()
            MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.deleteAllShowcases()
        }
    }

    fun isShowcaseLoading(): Boolean {
        AppInitializer.assertMainThread()
        return loadShowcaseTask != null
    }

    /**
     * UI thread.
     * Reads showcase and its groups from the database.
     * When done, [onReadShowcaseFinished] event is dispatched.
     * If parsing fails, the showcase is reset to an empty one.
     */
    fun readShowcaseDatabase() {
        AppInitializer.assertMainThread()
        // A second request while a read is pending is dropped; callers still get the single
        // onReadShowcaseFinished of the running read.
        if (readShowcaseTask != null) {
            AppLog.logTagged(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }
        val readTask = ReadTask(this)
        readShowcaseTask = readTask
        readTask.onFinishSignal.addListener {
            AppLog.logTagged("LandscapeShowcaseRepository::ReadTask", "finished")
            // Cleared before dispatch so a listener may start a new read from inside the event.
            readShowcaseTask = null
            onReadShowcaseFinished.dispatch(readTask)
        }
        readTask.start()
    }

    /**
     * Starts task [LoadShowcaseTask]
     * UI thread
     */
    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    /**
     * Saves current version of the showcase (all the groups and the showcase object itself) to the
     * database. Write process goes in three steps:
     * 1. Old showcase records are removed completely: groups and showcases.
     * 2. Then showcase object is written to the local showcase table.
     * 3. Then all the showcase groups are written to the local group table.
     * Throws if the showcase has no groups.
     */
    fun writeAsync() {
        AppInitializer.assertMainThread()
        // check() throws first, so the crash report below is reached only if this check is
        // removed.
        check(showcaseModel.groups.isNotEmpty()) { "Showcase with NO groups is going to be saved" }
        if (showcaseModel.groups.isEmpty()) {
            val error = IllegalStateException("Showcase with NO groups is going to be saved")
            CrashReporting.instance.reportException(error)
        }
        WriteTask().start()
    }

    /**
     * Saves the specified group in the database.
     * Must be run in the UI thread.
     * It runs a small task that writes the group.
     */
    fun writeGroupAsync(group: GroupModel) {
        AppInitializer.assertMainThread()
        // The insert runs on a worker; group state is serialized there, so later main-thread edits
        // to the group may or may not be included.
        val coroutineContext = Clock.workerContext()
        object : CoroutineTask(coroutineContext) {
            override fun doRun() {
                AppLog.logTagged(LOG_TAG, "writeGroupAsync: doRun")
                val json = group.localModel.toJson()
                val jsonString = JsonUtils.toJsonString(json)
                MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.insertGroup(group.groupId, showcaseModel.id, "", jsonString)
            }
        }.start()
    }

    /**
     * Finish callback of the [LoadShowcaseTask]
     */
    private val onLoadTaskFinished: Task2.OnFinishCallback =
        object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                AppLog.log("LandscapeShowcaseRepository::LoadShowcaseTask: finished")
                // Cleared before dispatch so listeners may immediately request another load.
                loadShowcaseTask = null
                onShowcaseLoadFinished.dispatch(event.task)
            }
        }

    /**
     * Starts task [LoadShowcaseTask] unless it is already running,
     * [forceVersionCheck] is passed to the task.
     * UI thread
     */
    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        AppInitializer.assertMainThread()
        AppLog.logTagged(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")
        // A non-null task must still be running; otherwise the finish callback failed to clear it
        // and the check throws.
        if (loadShowcaseTask != null) {
            check(loadShowcaseTask!!.isRunning) { "RequestShowcaseTask is not running unexpectedly" }
            return
        }
        loadShowcaseTask = LoadShowcaseTask(this)
        loadShowcaseTask!!.forceVersionCheck = forceVersionCheck
        loadShowcaseTask!!.onFinishCallback = onLoadTaskFinished
        loadShowcaseTask!!.start()
    }

    /**
     * The constructor runs on the calling (main) thread and snapshots the model into entities, so
     * doRun on the worker never touches the live model.
     */
    inner class WriteTask() : CoroutineTask(Clock.workerContext()) {
        val showcaseEntity: LandscapeShowcase
        val groupEntities: MutableList<LandscapeGroup>

        init {
            // A null formatted timestamp aborts the write before any record is deleted.
            val updatedTimestamp = TimeUtils.formatTimestamp(showcaseModel.timestamp)
                ?: error("Required value was null.")
            showcaseEntity = LandscapeShowcase(
                id = showcaseModel.id,
                timestamp = updatedTimestamp,
                groupCount = showcaseModel.groupCount,
                isFirstLoad = 0,
                versionCheckTimestamp = showcaseModel.versionCheckTimestamp,
                serverJson = showcaseModel.serverJsonString
            )
            // Entity id 0 is a placeholder; the insert query does not pass it.
            groupEntities = ArrayList<LandscapeGroup>()
            for (group in showcaseModel.groups) {
                val jsonString = JsonUtils.toJsonString(group.localModel.toJson())
                groupEntities.add(
                    LandscapeGroup(
                        id = 0,
                        groupId = group.groupId,
                        showcaseId = showcaseModel.id,
                        serverJson = "",
                        localJson = jsonString
                    )
                )
            }
        }

        override fun doRun() {
            // Delete and insert share one transaction, so a failure leaves the previous showcase
            // intact instead of an empty table.
            MpOptionsDatabaseAccess.db.transaction {
                val showcaseQueries = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries
                val groupQueries = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries

                showcaseQueries.deleteAllShowcases()

                groupQueries.deleteAllGroups()

                showcaseQueries.insertShowcase(
                    id = showcaseEntity.id,
                    timestamp = showcaseEntity.timestamp,
                    groupCount = showcaseEntity.groupCount,
                    isFirstLoad = 0,
                    versionCheckTimestamp = showcaseEntity.versionCheckTimestamp,
                    serverJson = showcaseEntity.serverJson
                )
                for (group in groupEntities) {
                    groupQueries.insertGroup(
                        groupId = group.groupId,
                        showcaseId = group.showcaseId,
                        localJson = group.localJson,
                        serverJson = ""
                    )
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }

    private class ReadTask(val host: LandscapeShowcaseRepository) :
        CoroutineTask(Clock.workerContext()) {
        override fun doRun() {
            AppLog.logTagged("LandscapeShowcaseRepository::ReadTask", "doRun")
            var showcaseEntity: LandscapeShowcase? = null
            var groupEntities: List<LandscapeGroup>? = null
            // Showcase and groups are read in one transaction so they come from the same write.
            MpOptionsDatabaseAccess.db.transaction {
                try {
                    val shsq = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries
                    val entities = shsq.selectAllShowcases().executeAsList()
                    // Only the first showcase row is used; with no rows nothing is read and the
                    // current model stays unchanged.
                    if (entities.isNotEmpty()) {
                        showcaseEntity = entities[0]
                        groupEntities = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.selectAllGroups().executeAsList()
                    }
                } catch (throwable: Exception) {
                    // A failed read leaves the showcase entity unset
                }
            }
            // The model is updated on the main thread because its readers and writers assert the
            // main thread.
            Clock.mainThread.post {
                if (showcaseEntity != null) {
                    try {
                        host.showcaseModel.read(showcaseEntity
                            ?: error("Required value was null."),
                            groupEntities ?: error("Required value was null."))
                    } catch (e: SerializationException) {
                        CrashReporting.instance.reportException(e)
                        AppLog.logException(e)
                        AppLog.logTagged(LOG_TAG, "doRun: resetting current model")
                        host.showcaseModel = ShowcaseModel()
                    }
                }
            }
        }
    }
}
