package params

/**
 * What the landscape organizer was opened for, read from its launch arguments: the location whose
 * landscape is chosen, the landscape to select or scroll to, and which modes and buttons are on.
 */
class LandscapeOrganizerParams {
    /** The location as the caller named it ("#home" and the like). */
    var locationId: String? = null
    /** The same location resolved to a concrete location id. */
    var resolvedLocationId: String? = null
    var selectedLandscapeId: String? = null
    var scrollToLandscape: String? = null
    var scrollToMiddle = false
    var isOpenEnabled = true
    var isOpenCameraEnabled = true
    var isGalleryAndCameraButtonsDiscovery = false
    /** Picking a landscape for the location rather than browsing. */
    var isSelectionMode = false
    /** The landscape is chosen for the geo (detected) location. */
    var isGeoLocation = false
    /** The detected city differs from the one the organizer last saw. */
    var isNewGeoLocation = false
    /** The create-landscape and current-landscape rows are left out. */
    var hideSpecialCategories = false
    /**
     * The location's info, for the landscapes near it; read from the location's id when not set,
     * and from the selected location when the caller named none.
     */
    var locationInfo: yo.lib.mp.model.location.LocationInfo? = null
        get() = field ?: yo.lib.mp.model.location.LocationInfoCollection.getOrNull(
            yo.lib.mp.model.YoModel.locationManager.resolveId(resolvedLocationId ?: locationId
                ?: yo.lib.mp.model.YoModel.locationManager.selectedId))
    /** Adding, linking and restoring landscapes are turned off. */
    var restricted = false

    /** A comment to open the landscape's card on, to reply to it. */
    var replyToCommentParams: ReplyToCommentParams? = null

    /**
     * The location as one id: the resolved id when known, else the id the caller named, else the
     * selected location (the main window names none: its organizer is for the selected location).
     */
    val location: Location
        get() = Location(resolvedLocationId ?: locationId ?: yo.lib.mp.model.YoModel.locationManager.selectedId)

    class Location(val id: String)

    /** The gallery and camera buttons are being introduced to the user. */
    val isDiscovery: Boolean
        get() = isGalleryAndCameraButtonsDiscovery

    /** The landscape the organizer was opened on. */
    val landscapeId: String?
        get() = selectedLandscapeId

    /** True when [other] is opened for another location than these params. */
    fun hasDifferentLocation(other: LandscapeOrganizerParams): Boolean {
        return locationId != other.locationId || resolvedLocationId != other.resolvedLocationId ||
            isGeoLocation != other.isGeoLocation
    }
}
