/*
 * Keeps the landscape's region (RUSSIA, CIS or WEST) in step with the context's location and
 * dispatches regionChangeEvent when it changes. start() adds the location change listener and
 * works out the region at once; until then getRegion() returns RUSSIA. Only location deltas
 * flagged all or switched cause a recomputation.
 */
package app.landscape4

import app.units.UnitSystems

import app.core.DebugFlags

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.Event

import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta

class RegionTracker(private val landscape: WinterLandscape) {
    private val regionChangeEvent = EventDispatcher()
    /**
     * Starts as RUSSIA, so if the first update also gives RUSSIA, no event is dispatched.
     */
    private var region = Region.RUSSIA

    private fun onLocationChange(e: Event?) {
        val deltaEvent = e as DeltaEvent
        val delta = deltaEvent.delta as LocationDelta
        if (delta.all || delta.switched) {
            updateRegion()
        }
    }

    /**
     * Dispatches only on a real change; setting the current region again is a no-op.
     */
    private fun setRegion(r: Region) {
        if (region == r) {
            return
        }
        region = r
        regionChangeEvent.dispatch(this)
    }

    /**
     * Russia or Belarus give RUSSIA, other CIS countries give CIS, and everything else WEST.
     */
    private fun updateRegion() {
        val info = location.requireInfo()
        // With the debug flag set, the "russia" unit system also counts as Russia
        val region = if (info.isRussia || info.isBelarus
            || DebugFlags.debug && UnitSystems.getCurrent().getId() == "russia"
        ) Region.RUSSIA else if (info.isCis) Region.CIS else Region.WEST
        setRegion(region)
    }

    fun subscribe() {
        location.onChange.remove(::onLocationChange)
    }

    /**
     * Read through landscape.context on each access, so it is the current context's location.
     */
    val location: Location
        get() = landscape.context.location

    enum class Region {
        RUSSIA, CIS, WEST
    }

    fun getRegion(): Region {
        return region
    }

    fun getRegionChangeEvent(): EventDispatcher {
        return regionChangeEvent
    }

    fun start() {
        location.onChange.add(::onLocationChange)
        updateRegion()
    }
}
