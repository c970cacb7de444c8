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

    var latitude: Float = Float.NaN
        private set
    var longitude: Float = Float.NaN
        private set

    /**
     * These id checks run after this.id is assigned, so the "gn " prefix is stripped and "#home"
     * is rejected.
     */
    constructor(id: String) {
        this.id = id
        val currentId = this.id
        if (currentId != null && currentId.indexOf("gn ") == 0) {
            this.id = currentId.substring(3)
        }
        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: " + this.id)
        }
        isValid = true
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
     * This is false only for NaN. The id-only constructor leaves both coordinates at NaN, so it
     * reports false.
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
