/*
 * Holds flags for one location and lazily resolves the LocationInfo it refers to. The lookup uses
 * resolvedLocationId when set and otherwise the location manager's selected id. A server-provided
 * city id then replaces the result with that city's info. Crash-report keys are written before the
 * lookup.
 */
package app.comment2

import app.telemetry.CrashReporting
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

class LocationState {
    var locationId: String? = null
    @JvmField
    var isCurrent = false
    @JvmField
    var isAutoDetected: Boolean = false
    @JvmField
    var isHome: Boolean = false
    @JvmField
    var isMoving: Boolean = false
    @JvmField
    var isVisible: Boolean = false
    @JvmField
    var isDirty: Boolean = false
    @JvmField
    var source: String? = null
    @JvmField
    var resolvedLocationId: String? = null
    @JvmField
    var label: String? = null
    @JvmField
    var isLoaded: Boolean = false
    @JvmField
    var comment: CommentItem? = null

    /**
     * Computed once, on first access; later changes to resolvedLocationId or to the manager's
     * selection do not update it.
     */
    val locationInfo: LocationInfo by lazy {
        findLocationInfo()
    }

    private fun findLocationInfo(): LocationInfo {
        val errorReporter = CrashReporting
        // Keys are set before the null check below, so a crash from that check carries the ids
        // that were tried.
        errorReporter.setStringKey("this.resolvedLocationId", this.resolvedLocationId)
        // With no resolved id of its own, the state follows whichever location is currently
        // selected, after the manager resolves that id.
        val locationInfo = if (this.resolvedLocationId == null) {
            val locationMan = YoModel.locationManager
            val selectedLocationId = locationMan.selectedId
            val resolvedLocationId = locationMan.resolveId(selectedLocationId)
            errorReporter.setStringKey("selectedLocationId", selectedLocationId)
            errorReporter.setStringKey("resolvedLocationId", resolvedLocationId)
            LocationInfoCollection.getOrNull(resolvedLocationId)
        } else LocationInfoCollection.getOrNull(this.resolvedLocationId)
        // A failed lookup throws IllegalStateException here instead of returning null.
        checkNotNull(locationInfo) { "LocationInfo is null" }
        // When the server info names a city, use that city's location info instead.
        val cityId = locationInfo.serverInfo.cityId
        return if (cityId != null) LocationInfoCollection.get(cityId) else locationInfo
    }

    /**
     * Only the final location id, after any city substitution, and the moving flag count; other
     * fields are ignored. Reading locationInfo on either side may trigger its lookup and can
     * throw.
     */
    fun differsFrom(params: LocationState): Boolean {
        return this.locationInfo.id != params.locationInfo.id || this.isMoving != params.isMoving
    }

    companion object
}
