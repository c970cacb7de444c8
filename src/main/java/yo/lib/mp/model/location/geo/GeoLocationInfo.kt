/*
 * Holds a location's coordinates, altitude, accuracy, ids and provider ids, and gathers changes to
 * them into one delta that is sent as a single change event. Each setter that changes a value
 * calls requestDelta(), which creates a GeoLocationInfoDelta on first use and returns that same
 * object until apply() dispatches it on onChange and clears it. Setters for ids, timestamps, the
 * landscape flag and provider ids also set the delta's all flag. Most accessors check that they
 * run on the main thread, except while readJson() is running. readJson() and writeJson() move the
 * fields to and from a JSON map, and readJson() leaves its delta pending, so apply() has to be
 * called afterwards to notify listeners.
 */
package yo.lib.mp.model.location.geo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Clock
import app.time.TimeUtils
import app.telemetry.CrashReporting
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.location.LocationManager

class GeoLocationInfo {
    /**
     * NaN means no coordinate; the setter is private, so latitude and longitude change only
     * through setCoordinates(), and always as a pair.
     */
    var latitude = Double.NaN
        get() {
            assertThread()
            return field
        }
        private set

    var longitude = Double.NaN
        get() {
            assertThread()
            return field
        }
        private set

    var altitude = Double.NaN
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // Kotlin compares Double values by IEEE rules here, so NaN never equals NaN and
            // assigning NaN over NaN still requests a delta. This setter leaves the delta's all
            // flag as it is, unlike the id setters.
            if (field == value) return
            field = value
            requestDelta()
        }

    var accuracy = Float.NaN
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta()
        }

    /**
     * Location id
     */
    var locationId: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    /**
     * Both timestamp setters skip the equality check, so assigning the same value still marks the
     * whole delta as changed.
     */
    var firstCityIdTimestamp = 0L
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
            requestDelta().all = true
        }

    var lastCityIdTimestamp = 0L
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
            requestDelta().all = true
        }

    /**
     * Landscape id
     */
    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    var landscapeOverridesLocation = false
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    /**
     * Season id
     */
    var seasonId: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    /**
     * Receives one DeltaEvent for each apply() call that found a pending delta.
     */
    var onChange = EventDispatcher()

    /**
     * Changes made since the last apply(); null means there is nothing to report.
     */
    private var _delta: GeoLocationInfoDelta? = null
    private var _currentProviderId: String? = null
    private var _forecastProviderId: String? = null
    /**
     * True for the duration of readJson(), so that accessors skip the main-thread check.
     */
    private var isReadingJson = false

    private fun assertThread() {
        if (isReadingJson) return
        Clock.getMainThreadController().assertThread()
    }


    fun apply() {
        assertThread()
        val delta = this._delta ?: return
        val event = DeltaEvent(Event.changeType(), delta)
        // Cleared before dispatching, so a listener that changes this object starts a new delta
        // instead of adding to the one being delivered.
        this._delta = null
        onChange.dispatch(event)
    }

    fun getProviderId(requestId: String): String? {
        assertThread()
        // Only "current" and "forecast" are known; any other request id yields null.
        if ("current" == requestId) return _currentProviderId
        if ("forecast" == requestId) return _forecastProviderId
        return null
    }

    /**
     * Returns false and changes nothing when json is null. Landscape and provider ids always come
     * from json, while coordinates, location id, timestamps, altitude, accuracy and season come
     * from fallbackJson when one is given.
     */
    fun readJson(json: JsonObject?, fallbackJson: JsonObject?): Boolean {
        isReadingJson = true
        if (json == null) {
            isReadingJson = false
            return false
        }

        landscapeId = JsonUtils.getString(json, "landscape")
        landscapeOverridesLocation = JsonUtils.getBoolean(json, "landscapeOverridesLocation", false)
        _currentProviderId = JsonUtils.getString(json, "currentProviderId")
        _forecastProviderId = JsonUtils.getString(json, "forecastProviderId")
        // An empty provider id is stored as null, the same rule setProviderId() applies.
        if ("" == _currentProviderId) _currentProviderId = null
        if ("" == _forecastProviderId) _forecastProviderId = null

        var reader = fallbackJson ?: json
        val latitude = JsonUtils.getDouble(reader, "latitude")
        val longitude = JsonUtils.getDouble(reader, "longitude")
        // Location id and both timestamps are read only together with a valid coordinate pair; if
        // either coordinate is NaN, all of these keep their current values.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            // to fire events
            this.setCoordinates(latitude, longitude)
            this.locationId = JsonUtils.getString(reader, "locationId")
            this.firstCityIdTimestamp = TimeUtils.parseTimestamp(JsonUtils.getString(reader, "firstCityIdTimestamp"))
            this.lastCityIdTimestamp = TimeUtils.parseTimestamp(JsonUtils.getString(reader, "lastCityIdTimestamp"))
        }

        // These three are assigned whether or not the coordinates were valid, so whatever the
        // reader returns for a missing key replaces the current value.
        this.altitude = JsonUtils.getDouble(reader, "altitude")
        this.accuracy = JsonUtils.getFloat(reader, "accuracy")
        this.seasonId = JsonUtils.getString(reader, "seasonId")
        isReadingJson = false
        return true
    }

    /**
     * Callers mark what changed on the returned object, for example by setting all. Repeated calls
     * before apply() return the same instance, so the marks add up.
     */
    fun requestDelta(): GeoLocationInfoDelta {
        assertThread()
        var result = _delta
        if (result==null) {
            result = GeoLocationInfoDelta()
            _delta = result
        }
        return result
    }

    /**
     * Set latitude and longitude.
     * First and last city id timestamps are left unchanged.
     * @param latitude
     * @param longitude
     */
    fun setCoordinates(latitude: Double, longitude: Double) {
        assertThread()
        // Requests a delta without setting its all flag, unlike the id setters.
        if (this.latitude == latitude && this.longitude == longitude) return
        this.latitude = latitude
        this.longitude = longitude
        requestDelta()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        var providerId = providerId
        // An empty id is sent to crash reporting with the request id attached and is then treated
        // as null.
        if ("" == providerId) {
            val errorReporter = CrashReporting.instance
            errorReporter.setStringKey("requestId", requestId)
            errorReporter.recordException(IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"))
            providerId = null
        }

        // For an unknown request id the current value reads as null, so passing null returns here
        // without error, while any non-null id reaches the throw below. For example,
        // setProviderId("hourly", null) returns quietly and setProviderId("hourly", "x") throws.
        val current = getProviderId(requestId)
        if (current == providerId) return
        if ("current" == requestId) {
            _currentProviderId = providerId
        } else if ("forecast" == requestId) {
            _forecastProviderId = providerId
        } else {
            throw IllegalStateException("Unexpected providerId=${providerId}")
        }
        requestDelta().all = true
    }

    override fun toString(): String {
        // Builds multi-line debug text through the checked getters, so it too has to run on the
        // main thread.
        assertThread()
        var result = "locatoinId=" + this.locationId
        result += " latitude=" + this.latitude
        result += "\nlongitude=" + this.longitude
        result += "\naltitude=" + this.altitude
        result += "\naccuracy=" + this.accuracy
        result += "\nlandscape=" + this.landscapeId
        result += "\ncurrentProviderId=" + _currentProviderId
        result += "\nforecastProviderId=" + _forecastProviderId
        result += "\nseasonId=" + this.seasonId
        return result
    }

    /**
     * @param parent
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        assertThread()

        // Coordinates are written only as a pair and only when both are numbers; altitude and
        // accuracy are left out when NaN, so readJson() finds those keys absent.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            JsonUtils.putString(parent, "latitude", LocationManager.formatLatitudeOrNull(latitude))
            JsonUtils.putString(parent, "longitude", LocationManager.formatLongitudeOrNull(longitude))
        }
        if (!altitude.isNaN()) {
            JsonUtils.putString(parent, "altitude", LocationManager.formatEarthCoordinateOrNull(altitude))
        }
        if (!accuracy.isNaN()) {
            JsonUtils.putString(parent, "accuracy", LocationManager.formatEarthCoordinateOrNull(accuracy.toDouble()))
        }
        // The ids, timestamps and provider ids are passed to putString even when null.
        JsonUtils.putString(parent, "locationId", this.locationId)
        JsonUtils.putString(parent, "firstCityIdTimestamp", TimeUtils.formatTimestamp(this.firstCityIdTimestamp))
        JsonUtils.putString(parent, "lastCityIdTimestamp", TimeUtils.formatTimestamp(this.lastCityIdTimestamp))
        JsonUtils.putString(parent, "landscape", this.landscapeId)
        JsonUtils.putBooleanIfChanged(parent, "landscapeOverridesLocation", this.landscapeOverridesLocation, false)
        JsonUtils.putString(parent, "currentProviderId", _currentProviderId)
        JsonUtils.putString(parent, "forecastProviderId", _forecastProviderId)
        JsonUtils.putString(parent, "seasonId", this.seasonId)
    }
}
