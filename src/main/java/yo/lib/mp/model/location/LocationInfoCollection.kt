/*
 * Keeps one process-wide registry of LocationInfo objects, keyed by id with any leading "gn:"
 * removed, and batches their change reports into single events. When an info is put, the
 * collection subscribes to its onChange. Each LocationInfoDelta it reports is queued in
 * pendingDeltas, and validateAction is invalidated. When onValidate runs apply, the queued deltas
 * go out as one Delta in a "change" event on onChange. Adds and removals are announced separately
 * on onInfoAdded and onInfoRemoved.
 */
package yo.lib.mp.model.location

import app.core.Clock
import app.core.Log2
import app.telemetry.CrashReporting
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ControlledFunction
import text.CharClass
import yo.lib.mp.model.YoModel

object LocationInfoCollection {
    /**
     * While true, put skips the started-manager check and does not dispatch onInfoAdded.
     */
    var isLoading: Boolean = false
    /**
     * Insertion-ordered, so cloneCollectedIds and toString walk entries in the order they were
     * put.
     */
    private val map = LinkedHashMap<String, LocationInfo>()
    var onChange = EventDispatcher()

    @JvmField
    var onInfoAdded = EventDispatcher()

    @JvmField
    var onInfoRemoved = EventDispatcher()
    /**
     * onInfoChange invalidates this instead of calling apply directly, so deltas gather until
     * onValidate runs.
     */
    val validateAction = ControlledFunction( { onValidate() }, "LocationInfoCollection", Clock.threadController())
    /**
     * apply replaces this list rather than clearing it, so the list held by a dispatched Delta is
     * not changed by later deltas.
     */
    private var pendingDeltas: MutableList<LocationInfoDelta> = ArrayList()
    /**
     * Off by default; while false, assertThread returns at once and no thread is checked.
     */
    var mainThreadProtectionEnabled: Boolean = false

    private val onInfoChange: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            assertThread()
            // Every event from a LocationInfo.onChange must be a DataEvent carrying a
            // LocationInfoDelta; anything else fails the cast.
            val data = (value as DataEvent).data as LocationInfoDelta
            pendingDeltas.add(data)
            validateAction.invalidate()
        }
    }

    init {
        assertThread()
    }

    @JvmStatic
    fun apply() {
        assertThread()
        // Example: two info changes before validation give one "change" event whose infoDeltas has
        // size 2; with nothing queued, an empty Delta is still dispatched.
        val delta = Delta(pendingDeltas)
        pendingDeltas = ArrayList<LocationInfoDelta>()
        onChange.dispatch(DeltaEvent("change", delta))
    }

    private fun assertThread() {
        if (!mainThreadProtectionEnabled) return
        Clock.threadController().assertThread()
    }

    @JvmStatic
    fun cloneCollectedIds(): Set<String> {
        assertThread()
        // A fresh set, so ids that normalize to the same value appear once.
        val result = HashSet<String>()
        val keys: MutableSet<String> = getMap().keys
        for (locationId in keys) {
            result.add(LocationId.normalizeId(locationId))
        }

        return result
    }

    @JvmStatic
    operator fun get(id: String): LocationInfo {
        // Throws IllegalStateException when nothing is stored under the id.
        return checkNotNull(getOrNull(id))
    }

    @JvmStatic
    fun getMap(): MutableMap<String, LocationInfo> {
        assertThread()
        // This is the live map, so writes through it skip listener subscription and the add and
        // remove events.
        return map
    }

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        assertThread()
        if (id == null) return null
        // A null id gives null; otherwise the "gn:" prefix is stripped so the id matches keys
        // stored by put.
        return getMap().get(LocationId.stripGn(id))
    }

    private fun onValidate() {
        apply()
    }

    fun put(info: LocationInfo) {
        // Outside loading, an info may only be added once the location manager has started.
        if (!YoModel.locationManager.isStarted && !this.isLoading) {
            CrashReporting.setStringKey("id", info.id)
            throw IllegalStateException("LocationManager is not started. no guarantee to save LocationInfo")
        }

        assertThread()
        val serverInfo = info.serverInfo
        var id = info.id
        // Example: "gn:123" is stored under "123"; the prefix is removed only when it starts the
        // id.
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3)
        }
        // A district is accepted only when its city is already present; otherwise the crash keys
        // are set and put throws before the map changes.
        if (serverInfo.isDistrict) {
            val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
            val cityInfo = getOrNull(cityId)
            if (cityInfo == null) {
                CrashReporting.setStringKey("locationId", info.id)
                CrashReporting.setStringKey("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }

        // An entry with the same key is replaced.
        getMap().put(id, info)
        info.onChange.add(onInfoChange)
        if (!this.isLoading) {
            onInfoAdded.dispatch(info)
        }
    }

    fun remove(info: LocationInfo) {
        assertThread()
        val id = checkNotNull(info.id)
        val key = LocationId.stripGn(id)
        // The listener is detached before the lookup, so the info stops reporting even when no
        // entry is removed.
        info.onChange.remove(onInfoChange)
        val success = getMap().remove(key) != null
        Log2.logTagged("LocationInfoCollection", "remove " + info.id + " success " + success)
        // onInfoRemoved fires only when an entry was actually removed.
        if (!success) return
        onInfoRemoved.dispatch(info)
    }

    override fun toString(): String {
        assertThread()
        val mapString = StringBuilder()
        val entries: MutableSet<MutableMap.MutableEntry<String, LocationInfo>> = getMap().entries
        for (entry in entries) {
            val id = LocationId.normalizeId(entry.key)
            val info = entry.value
            mapString.append(("\n" + "    " + id + ", " + info.name + "\n" + "    " + CharClass.format(info.toString()) + "\n\n\n" + "    ").trimIndent())
        }
        return mapString.toString()
    }

    /**
     * Removes only the entry; it neither detaches the listener nor dispatches onInfoRemoved.
     */
    fun remove(id: String) {
        assertThread()
        val key = LocationId.stripGn(id)
        getMap().remove(key)
    }

    /**
     * Holds the deltas gathered between two apply calls, as carried by a "change" event.
     */
    class Delta(val infoDeltas: List<LocationInfoDelta>) {

        override fun toString(): String {
            var result = "LocationInfoCollection\n"
            for (infoDelta in infoDeltas) {
                result += infoDelta.toString() + "\n"
            }
            return result
        }
    }
}
