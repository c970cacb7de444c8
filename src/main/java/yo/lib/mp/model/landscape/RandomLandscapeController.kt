package yo.lib.mp.model.landscape

import app.core.Clock
import app.time.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

/**
 * The "#random" landscape: the landscape shown for it now ([currentId]) and the one prepared to
 * follow ([nextId], whose files a download brings in ahead of time). Once the current landscape
 * has been seen for [LIFETIME_MS], the next one that is ready takes its place on the following
 * [seeCurrent], [onSwitch] fires and the download of a new next one is scheduled. Recent ids are
 * kept in [historyList] so that the server's picks don't repeat. The state is saved with the
 * landscape options (under "random") through the [LandscapeManager].
 */
open class RandomLandscapeController(private val landscapes: LandscapeManager) {
    /** Fired when [currentId] changes to the next landscape. */
    val onSwitch = EventDispatcher2()

    private var _currentId: String? = null

    /**
     * The landscape shown for "#random"; until a random one has come, the server's default photo
     * landscape (random landscapes are server photo landscapes, read by their short id).
     */
    val currentId: String
        get() = _currentId ?: LandscapeServer.resolvePhotoLandscapeId(DEFAULT_SHORT_ID)

    /** The landscape to switch to, once its files are downloaded; null while none is ready. */
    var nextId: String? = null
        private set

    /** GMT when the current landscape was first seen, 0 while it has not been shown yet. */
    private var currentSeenGmt = 0L

    /** Landscapes shown before the current one, the most recent first. */
    val historyList = mutableListOf<String>()

    /** How many times the random landscape has switched; the server reads it with each pick. */
    var counter = 0
        private set

    private var isStarted = false

    /** The current landscape has been seen long enough to be replaced. */
    val isCurrentExpired: Boolean
        get() = currentSeenGmt != 0L && TimeUtils.now() - currentSeenGmt >= LIFETIME_MS

    fun start() {
        Clock.get().checkThread()
        if (isStarted) return
        isStarted = true
        if (nextId == null) scheduleNextDownload(0)
    }

    /**
     * Called when "#random" is on screen: starts the current landscape's lifetime on its first
     * showing, and switches to the next landscape once the current one has expired.
     */
    fun seeCurrent() {
        Clock.get().checkThread()
        if (currentSeenGmt == 0L) {
            currentSeenGmt = TimeUtils.now()
            save()
            return
        }
        if (isCurrentExpired && nextId != null) {
            switchToNext()
        }
    }

    /** The next landscape's manifest is loaded and its files are on their way. */
    fun onNextReady(landscapeId: String) {
        Clock.get().checkThread()
        if (landscapeId == currentId) return
        nextId = landscapeId
        save()
    }

    private fun switchToNext() {
        val next = nextId ?: return
        _currentId?.let {
            historyList.remove(it)
            historyList.add(0, it)
            while (historyList.size > HISTORY_SIZE) historyList.removeAt(historyList.size - 1)
        }
        _currentId = next
        nextId = null
        currentSeenGmt = TimeUtils.now()
        counter++
        save()
        onSwitch.fire()
        scheduleNextDownload(0)
    }

    private fun scheduleNextDownload(delayMillis: Long) {
        doScheduleNextDownload(delayMillis)
    }

    /** Starts the download of a next landscape after [delayMillis]; the platform does it. */
    protected open fun doScheduleNextDownload(delayMillis: Long) {
    }

    private fun save() {
        landscapes.invalidate()
        landscapes.apply()
    }

    /** Reads the state saved under "random" in the landscape options. */
    fun readJson() {
        val json = JsonUtils.getObject(YoModel.landscapeRepo.optionsJson, "random")
        _currentId = JsonUtils.getString(json, "currentId")
        nextId = JsonUtils.getString(json, "nextId")
        currentSeenGmt = JsonUtils.getLongOrDefault(json, "currentSeenGmt", 0L)
        counter = JsonUtils.getIntOrDefault(json, "counter", 0)
        historyList.clear()
        JsonUtils.getArray(json, "history")?.forEach { item ->
            (item as? JsonPrimitive)?.takeIf { it.isString }?.let { historyList.add(it.content) }
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(json, "currentId", _currentId)
        JsonUtils.putString(json, "nextId", nextId)
        JsonUtils.putLong(json, "currentSeenGmt", currentSeenGmt)
        JsonUtils.putInt(json, "counter", counter)
        JsonUtils.putArray(json, "history", JsonArray(historyList.map { JsonPrimitive(it) }))
        JsonUtils.putObject(map, "random", JsonObject(json))
    }

    companion object {
        /** How long one random landscape stays once seen: a day. */
        const val LIFETIME_MS = 24 * 60 * 60 * 1000L

        /** How many earlier random landscapes are remembered to avoid repeats. */
        const val HISTORY_SIZE = 10

        /** The short id of the server's photo landscape shown before the first random one. */
        const val DEFAULT_SHORT_ID = "default"
    }
}
