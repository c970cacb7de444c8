/*
 * Keeps a shared registry of LandscapeInfo objects keyed by landscape id and batches their changes
 * into one event. After initComplete, each put and each change an info reports is added to a
 * pending LandscapeInfoCollectionDelta obtained from requestDelta, which invalidates
 * validateAction. apply then runs validate on the Clock controller, which applies every stored
 * info and dispatches the gathered delta through onChange as a DeltaEvent.
 */
package yo.lib.mp.model.landscape

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ControlledFunction

object LandscapeInfoCollection {

    var onChange = EventDispatcher()
    var isInitialized = false
    private val infoMap = HashMap<String, LandscapeInfo>()
    private var debugInfoMapIterating = false

    /**
     * Wraps validate so that apply runs it asynchronously on the Clock controller; requestDelta
     * invalidates it when a new batch starts.
     */
    private val validateAction = ControlledFunction({ validate() }, "LandscapeInfoCollection.validate()", Clock.controller())

    private var delta: LandscapeInfoCollectionDelta? = null

    @JvmStatic
    fun apply() {
        assertMainThread()
        validateAction.callAsync()
    }

    private fun applyInvalidInfos() {
        assertMainThread()
        for (landscapeId in infoMap.keys) {
            val info = infoMap[landscapeId] ?: throw IllegalStateException("Required value was null.")
            info.apply()
        }
        debugInfoMapIterating = false
    }

    private fun assertMainThread() {
        Clock.controller().assertThread()
    }

    @JvmStatic
    operator fun contains(info: LandscapeInfo): Boolean {
        assertMainThread()
        val landscapeId = info.id
        if (landscapeId == null) return false
        return infoMap[landscapeId] != null
    }

    @JvmStatic
    operator fun get(landscapeId: String): LandscapeInfo {
        return getOrNull(landscapeId) ?: throw IllegalStateException("Required value was null.")
    }

    @JvmStatic
    fun getOrNull(landscapeId: String): LandscapeInfo? {
        // Before initComplete, lookups skip the thread check; afterwards they must come from the
        // controller thread.
        if (isInitialized) assertMainThread()

        return infoMap[landscapeId]
    }

    @JvmStatic
    fun put(info: LandscapeInfo?) {
        if (isInitialized) {
            assertMainThread()
        }

        if (info == null) {
            Log2.warn("LandscapeInfoCollection.put(), info missing");
            return
        }

        // A null id, an empty id or the id "#temp" is rejected with an exception.
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        if (id == "") {
            throw IllegalStateException("landscapeId can't be null")
        }
        check(id != "#temp")

        // Duplicate ids throw only when DebugFlags.debug is set; otherwise the new info replaces
        // the old one in the map.
        if (DebugFlags.debug && infoMap.containsKey(id)) {
            throw RuntimeException("Info collection already has item for $id")
        }
        check(!debugInfoMapIterating) { "Info map iterating" }
        infoMap[id] = info

        // The onChange subscription is posted to the controller rather than added here, so changes
        // an info reports before that post runs do not reach the collection.
        Clock.controller().post {
            info.onChange.addEventListener(onInfoChange)
        }

        if (isInitialized) {
            requestDelta().put(id, LandscapeInfoDelta(info))
        }
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        assertMainThread()
        check(!debugInfoMapIterating) { "Info map iterating" }
        // Removing an unknown id throws, and removal records no delta, so onChange listeners get
        // no event for it.
        val info = infoMap.remove(landscapeId) ?: throw IllegalStateException("Required value was null.")
        info.onChange.removeEventListener(onInfoChange)
    }

    private fun validate() {
        assertMainThread()
        if (!validateAction.isValid()) return

        applyInvalidInfos()

        // Nothing is dispatched when no delta was recorded. The field is cleared before dispatch,
        // so deltas requested by listeners start a new batch.
        if (delta == null) return
        val currentDelta = delta
        delta = null
        onChange.dispatch(DeltaEvent(Event.defaultType(), currentDelta!!))
    }

    fun has(landscapeId: String?): Boolean {
        assertMainThread()
        if (landscapeId == null) {
            throw RuntimeException("landscapeId can't be null")
        }

        return infoMap.containsKey(landscapeId)
    }


    /**
     * Call this method when you finished with adding item infos.
     */
    fun initComplete() {
        check(!isInitialized) {"already initialized"}
        isInitialized = true
        delta = null
    }

    fun requestDelta(): LandscapeInfoCollectionDelta {
        assertMainThread()
        var result = delta
        if (result == null) {
            result = LandscapeInfoCollectionDelta()
            // Only the first request in a batch invalidates validateAction; later calls reuse the
            // same delta until validate takes it.
            validateAction.invalidate()
            delta = result
        }
        return result
    }

    /**
     * Receives a LandscapeInfoDelta inside a DataEvent from a registered info and files it under
     * that info's id; changes arriving before initComplete are dropped.
     */
    private val onInfoChange = ObjectEventListener { e: Event ->
        val delta = (e as DataEvent).data as LandscapeInfoDelta
        val id = delta.info.id ?: throw IllegalStateException("Required value was null.")
        if (isInitialized) {
            assertMainThread()
            requestDelta().put(id, delta)
        }
    }

}
