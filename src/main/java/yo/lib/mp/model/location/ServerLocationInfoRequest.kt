package yo.lib.mp.model.location

import app.core.Log2

/**
 * Represents a request of location data.
 */
class ServerLocationInfoRequest {
    @JvmField
    var clientItem: String? = null

    @JvmField
    var isBackground: Boolean = false

    var isForceUpdate: Boolean = false

    var id: String? = null
    private var isValid: Boolean = false

    var latitude: Float = 0f
        private set
    var longitude: Float = 0f
        private set

    /**
     * These id checks run before this.id is assigned, while it is still null, so the "gn " prefix
     * is never stripped and "#home" is never rejected. The id is stored exactly as passed.
     */
    constructor(id: String) {
        val currentId = this.id
        if (currentId != null && currentId.indexOf("gn ") == 0) {
            this.id = currentId.substring(3)
        }
        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: " + this.id)
        }
        isValid = true
        this.id = id
    }

    /**
     * @param latitude          location's latitude
     * @param longitude         location's longitude
     */
    constructor(latitude: Float, longitude: Float) {
        if (id != null && id!!.indexOf("gn ") == 0) {
            id = id!!.substring(3)
        }
        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: " + this.id)
        }
        isValid = true
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * This is false only for NaN. The id-only constructor leaves both coordinates at 0, so it
     * reports true.
     */
    fun haveCoordinates(): Boolean {
        return !java.lang.Float.isNaN(latitude) && !java.lang.Float.isNaN(longitude)
    }

    /**
     * Sets the coordinates; NaN values are rejected with a warning.
     */
    fun setCoordinates(latitude: Float, longitude: Float) {
        if (java.lang.Float.isNaN(latitude) || java.lang.Float.isNaN(longitude)) {
            Log2.warning("setCoordinates(), unexpected params, lat=" + latitude + ", lon=" + longitude)
            return
        }
        this.latitude = latitude
        this.longitude = longitude
        isValid = true
    }

    /**
     * The id takes precedence over coordinates. "valid=" is printed only when both coordinates are
     * NaN.
     */
    override fun toString(): String {
        val result = StringBuilder()
        if (this.id != null) {
            result.append("id=\"" + this.id + "\"")
        } else if (java.lang.Float.isNaN(latitude) && java.lang.Float.isNaN(longitude)) {
            result.append("valid=" + isValid)
        } else {
            result.append("lat=" + latitude + ", lon=" + longitude)
        }
        return result.toString()
    }

    companion object {
        const val AUTO: String = "auto"
    }
}
