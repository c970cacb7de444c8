/*
 * Holds the server's description of one location and converts it to and from JSON maps: identity,
 * coordinates, time zone, season map, digests, weather provider ids, station and landscape list.
 * readServerNode parses the core fields, and readJson adds the provider ids and the station;
 * writeJson writes the same keys back, so its output can be read again. Most accessors call
 * assertThread, so an instance must be used on its controller's thread. Changing the station or a
 * provider id, or discarding the digest, sets isInvalid, and only apply() clears it.
 */
package yo.lib.mp.model.location

import app.telemetry.CrashReporting
import app.time.NotificationLayoutConfig
import astro.GeoLocation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.core.Log2
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadProtected
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.climate.SeasonMap

class ServerLocationInfo : ThreadProtected {

    /**
     * One landscape entry from the "landscapes" node. Equality and hash use shortId alone, so
     * items that differ only in version, name or views count as the same.
     */
    class LandscapeItem {
        @JvmField
        var name: String? = null
        lateinit var shortId: String
        @JvmField
        var version: Int = 1
        // normalized geoname ID
        var geonameId: String? = null
        @JvmField
        var views: Array<String>? = null
        var isNew: Boolean = false
        var isReloadRequired: Boolean = false

        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (this === other) {
                return true
            }
            val other = other as LandscapeItem?
            return shortId == other!!.shortId
        }

        override fun hashCode(): Int {
            return shortId.hashCode()
        }

        /**
         * Linear scan; returns false when views is null or holds no exact match for viewId.
         */
        fun hasView(viewId: String): Boolean {
            var result: String? = null
            if (views != null) {
                for (v in views!!) {
                    if (v == viewId) {
                        result = v
                        break
                    }
                }
            }
            return result != null
        }
    }

    /**
     * _id, _name, _path and _earthPosition are lateinit: id, name, path and earthPosition throw
     * until readServerNode or setContent has set them.
     */
    private lateinit var _id: String
    private lateinit var _name: String
    private lateinit var _path: String

    /**
     * Non-null only for a district: readServerNode drops a city id that normalizes to the
     * location's own id, and isDistrict relies on that.
     */
    var cityId: String? = null
        private set
    var cityDigest: String? = null
        private set
    /**
     * Keeps its previous value, 0 at first, when the server's time zone text parses to NaN.
     */
    var timeZone = 0f
        get() {
            this.assertThread()
            return field
        }
        set(value) {
            this.assertThread()
            field = value
        }

    var digest: String? = null
        get() {
            this.assertThread()
            return field
        }
        private set

    var isInvalid: Boolean = false
        get() {
            this.assertThread()
            return field
        }
        private set
    var featureCode: String? = null
        get() {
            this.assertThread()
            return field
        }
        private set


    private var _currentProviderId: String? = null
    private var _forecastProviderId: String? = null

    /**
     * Replacing the station detaches the old one as an inter-thread child, attaches the new one
     * and marks the info invalid. Assigning an equal object, or one with the same id (even when
     * both ids are null), changes nothing and does not mark invalid.
     */
    var stationInfo: StationInfo? = null
        get() {
            this.assertThread()
            return field
        }
        set(value) {
            this.assertThread()

            if (field == value) return

            if (value != null && field != null && field?.id == value.id) {
                return
            }

            if (field != null) {
                removeInterThreadChild(field!!)
            }

            field = value

            if (value != null) {
                addInterThreadChild(value)
            }

            isInvalid = true
        }


    /**
     * Earth position.
     */
    private lateinit var _earthPosition: GeoLocation
    val earthPosition: GeoLocation
        get() {
            this.assertThread()
            return _earthPosition
        }
    val id: String
        get() {
            this.assertThread()
            return _id
        }
    val name: String
        get() {
            this.assertThread()
            return _name
        }

    val path: String
        get() {
            this.assertThread()
            return _path
        }


    /**
     * writeJson omits the elevation key while this is NaN.
     */
    var elevation: Double = Double.NaN

    /**
     * [SeasonMap] may be null.
     */
    var seasonMap: SeasonMap? = null
        get() {
            this.assertThread()
            return field
        }
        private set

    var landscapeId: String? = null
        get() {
            this.assertThread()
            return field
        }
        private set

    var landscapeItems: Array<LandscapeItem>? = null
        get() {
            this.assertThread()
            return field
        }

    /**
     * Without json the instance stays empty, and the lateinit-backed getters throw until readJson,
     * readServerNode or setContent runs. This form uses the superclass's default controller.
     */
    constructor(json: JsonObject? = null) : super() {
        if (json != null) {
            readServerNode(json)
        }
    }

    /**
     * Same as above, but thread checks use the given controller.
     */
    constructor(json: JsonObject? = null, controller: ThreadController?) : super(controller) {
        if (json != null) {
            readServerNode(json)
        }
    }

    /**
     * The only place that clears isInvalid.
     */
    fun apply() {
        this.assertThread()
        isInvalid = false
    }

    /**
     * The copy is built with the default-controller constructor. Station, position and season map
     * get their own copies, but landscape items are shared objects. Because the station goes
     * through its setter, a copy that has a station starts with isInvalid set.
     */
    fun copy(): ServerLocationInfo {
        this.assertThread()
        val copy = ServerLocationInfo()
        copy.setContent(this)
        return copy
    }


    /**
     * Replaces the digest with an empty string and marks the info invalid.
     */
    fun discardDigest() {
        this.assertThread()
        digest = ""
        isInvalid = true
    }

    /**
     * Returns short landscape ID or NULL if not found.
     */
    fun findLandscapeId(): String? {
        // Without a matched landscapeId, only airports (feature code AIRP) get a fixed fallback.
        // Otherwise the stored short id is passed to LandscapeServer.resolvePhotoLandscapeId.
        this.assertThread()
        val landscapeId = landscapeId
            ?: return if (FEATURE_CODE_AIRP == featureCode) "com.yowindow.airport" else null
        return LandscapeServer.resolvePhotoLandscapeId(landscapeId)
    }

    /**
     * "nowcasting" always maps to a fixed provider. "forecast" and "current" return the stored
     * ids, which may be null. Any other request id is recorded for crash reporting and throws.
     */
    fun getProviderId(requestId: String): String? {
        this.assertThread()
        when (requestId) {
            "nowcasting" -> {
                return "foreca-nowcasting"
            }
            "forecast" -> return _forecastProviderId
            "current" -> return _currentProviderId
            else -> {
                CrashReporting.setStringKey("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    val isDistrict: Boolean
        get() {
            this.assertThread()
            return cityId != null
        }

    /**
     * Returns readServerNode's result, which is false when coordinates are missing; provider ids
     * and station are still read in that case.
     */
    fun readJson(json: JsonObject): Boolean {
        this.assertThread()
        var ok = this.readServerNode(json)
        _currentProviderId = JsonUtils.getString(json, "currentProviderId")
        _forecastProviderId = JsonUtils.getString(json, "forecastProviderId")
        // A station parsed without an id is reported but still assigned.
        this.stationInfo = StationInfo.fromJson(JsonUtils.getObject(json, "station"))
        if (this.stationInfo != null && this.stationInfo!!.id == null) {
            CrashReporting.setStringKey("serverLocationId", this.id)
            CrashReporting.logException(IllegalStateException("Station parse error, id is null"))
        }
        return ok
    }

    /**
     * Throws IllegalStateException if the id fails normalization or if name or path is missing. If
     * latitude or longitude is NaN, it returns false before reading elevation, time zone, season
     * map, digest, feature code and landscapes, which keep their previous values.
     */
    fun readServerNode(json: JsonObject): Boolean {
        this.assertThread()
        _id = checkNotNull(LocationId.normalizeIdOrNull(JsonUtils.getString(json, "id")))
        _name = JsonUtils.getString(json, "name") ?: throw IllegalStateException("name is null")
        _path = JsonUtils.getString(json, "path") ?: throw IllegalStateException("path is null")
        cityId = JsonUtils.getString(json, "city")
        // Both ids are normalized, so a city equal to the location itself is reported and cleared.
        if (LocationId.normalizeIdOrNull(id) == LocationId.normalizeIdOrNull(cityId)) {
            CrashReporting.setStringKey("cityId", cityId)
            CrashReporting.logException(IllegalStateException("cityId matches regionId"))
            cityId = null
        }
        cityDigest = JsonUtils.getString(json, "e_city_digest")
        val latitude = JsonUtils.getFloat(json, "latitude")
        val longitude = JsonUtils.getFloat(json, "longitude")
        if (latitude.isNaN() || longitude.isNaN()) {
            return false
        }
        _earthPosition = GeoLocation(latitude, longitude)
        elevation = JsonUtils.getFloat(json, "elevation").toDouble()
        val timeZone = NotificationLayoutConfig.parseTimeZone(JsonUtils.getString(json, "e_time_zone"))
        if (!java.lang.Float.isNaN(timeZone)) {
            this.timeZone = timeZone
        }
        // getDefaultSeasonMapText reads earthPosition, so _earthPosition must be assigned above
        // first.
        var seasonMapText: String? = JsonUtils.getString(json, "season_map")
        if (seasonMapText == null) {
            seasonMapText = getDefaultSeasonMapText()
        }
        this.seasonMap = SeasonMap(seasonMapText)
        digest = JsonUtils.getString(json, "e_digest")
        featureCode = JsonUtils.getString(json, "feature_code")
        // landscapeId comes from the first item whose normalized geoname id equals this location's
        // id. With no match, or no landscapes node, the previous landscapeId and items stay.
        json.let { l ->
            val landscapesNode = JsonUtils.getObject(json, "landscapes")
            if (landscapesNode != null) {
                landscapeItems = readJsonLandscapes(landscapesNode)
                landscapeItems?.let { itemArray ->
                    for (i in itemArray.indices) {
                        val item = itemArray[i]
                        if (this.id == item.geonameId) {
                            landscapeId = item.shortId
                            break
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Latitude 0 counts as northern. The southern schedule swaps the seasons, so latitude -33.9
     * gets autumn from 03.10.
     */
    private fun getDefaultSeasonMapText(): String {
        this.assertThread()
        return if (this.earthPosition.latitude >= 0) {
            "03.10:spring/06.01:summer/10.01:autumn/11.05:winter"
        } else {
            "03.10:autumn/06.01:winter/08.01:spring/11.05:summer"
        }
    }


    /**
     * "l" may be an array or a single object; a lone object is wrapped in a one-element array. A
     * missing "l" is logged and gives null. Entries without "id" are logged and skipped. version
     * defaults to 1, and views are read as the primitives' string content.
     */
    private fun readJsonLandscapes(json: JsonObject): Array<LandscapeItem>? {
        this.assertThread()
        val jsonElement = JsonUtils.getByPath(json, "l")
        if (jsonElement == null) {
            CrashReporting.logException(IllegalArgumentException("\"l\" node missing"))
            return null
        }

        var lArray = jsonElement as? JsonArray
        if (lArray == null) {
            val lObject = jsonElement as JsonObject
            val items = ArrayList<JsonElement>()
            items.add(lObject)
            lArray = JsonArray(items)
        }

        val landscapes = ArrayList<LandscapeItem>()
        for (i in lArray.indices) {
            val lObject = lArray[i].jsonObject

            val landscape = LandscapeItem()
            val shortId = JsonUtils.getString(lObject, "id")
            if (shortId == null) {
                CrashReporting.setStringKey("locationId", this.id)
                CrashReporting.logException(IllegalStateException("shortId is null"))
                continue
            }
            landscape.shortId = shortId
            landscape.name = JsonUtils.getString(lObject, "name")
            landscape.geonameId = LocationId.normalizeIdOrNull(JsonUtils.getString(lObject, "geoname_id"))

            landscape.version = JsonUtils.getIntOrDefault(lObject, "v", 1)
            val viewsJson = JsonUtils.getArray(lObject, "views")
            if (viewsJson != null) {
                landscape.views = Array(viewsJson.size) { i -> viewsJson[i].jsonPrimitive.content }
            }
            landscapes.add(landscape)
        }

        return landscapes.toTypedArray()
    }

    /**
     * Copies every field but isInvalid, and ob must already be fully initialized. Assigning
     * stationInfo through its setter can set isInvalid on this object.
     */
    fun setContent(ob: ServerLocationInfo) {
        this.assertThread()
        _id = ob.id
        _name = ob.name
        _path = ob.path

        cityId = ob.cityId
        cityDigest = ob.cityDigest
        timeZone = ob.timeZone
        digest = ob.digest
        featureCode = ob.featureCode

        _currentProviderId = ob._currentProviderId
        _forecastProviderId = ob._forecastProviderId

        landscapeId = ob.landscapeId
        landscapeItems = cloneItems(ob.landscapeItems)

        stationInfo = ob.stationInfo?.copy()

        _earthPosition = ob._earthPosition.copy()

        elevation = ob.elevation
        seasonMap = ob.seasonMap?.copy()
    }

    /**
     * An unchanged value returns early without marking invalid. For "nowcasting", passing the
     * fixed provider returns early; any other value reaches the else branch and throws.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        this.assertThread()
        if (this.getProviderId(requestId) == providerId) return
        when (requestId) {
            "current" -> _currentProviderId = providerId
            "forecast" -> _forecastProviderId = providerId
            else -> {
                CrashReporting.setStringKey("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
        isInvalid = true
    }

    /**
     * Writes the keys readServerNode and readJson read, with latitude, longitude and elevation as
     * strings.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        this.assertThread()

        JsonUtils.putString(map, "id", id)
        JsonUtils.putString(map, "name", name)
        JsonUtils.putString(map, "path", path)

        JsonUtils.putString(map, "city", cityId)
        JsonUtils.putString(map, "e_city_digest", cityDigest)
        val p = this.earthPosition
        JsonUtils.putString(map, "latitude", p.latitude.toString())
        JsonUtils.putString(map, "longitude", p.longitude.toString())
        if (!java.lang.Double.isNaN(elevation)) {
            JsonUtils.putString(map, "elevation", elevation.toString())
        }
        JsonUtils.putString(map, "e_time_zone", NotificationLayoutConfig.formatTimeZone(timeZone))
        if (seasonMap == null) {
            Log2.warning("seasonMap is null")
        }
        JsonUtils.putString(map, "season_map", seasonMap.toString())
        JsonUtils.putString(map, "e_digest", digest)
        JsonUtils.putString(map, "feature_code", featureCode)
        JsonUtils.putString(map, "currentProviderId", _currentProviderId)
        JsonUtils.putString(map, "forecastProviderId", _forecastProviderId)
        val stationInfo = this.stationInfo
        if (stationInfo != null) {
            // The station object is put into map before it is filled; its entries still reach the
            // output because kotlinx JsonObject keeps the map it is given.
            val stationMap = LinkedHashMap<String, JsonElement>()
            JsonUtils.putObject(map, "station", JsonObject(stationMap))
            stationInfo.writeJson(stationMap)
        }
        writeJsonLandscapes(map)
    }

    /**
     * Writes nothing when landscapeItems is null, so a later read sees no landscapes node. Items
     * are appended to l after it is wrapped, which works because JsonArray keeps the given list.
     * An item that fails to serialize, for example one with shortId unset, is logged and left out.
     */
    private fun writeJsonLandscapes(outMap: MutableMap<String, JsonElement>) {
        this.assertThread()

        val itemArray = landscapeItems ?: return
        val landscapesOutMap = LinkedHashMap<String, JsonElement>()
        outMap["landscapes"] = JsonObject(landscapesOutMap)

        val l: MutableList<JsonElement> = ArrayList<JsonElement>()
        landscapesOutMap["l"] = JsonArray(l)

        for (item in itemArray) {
            try {
                val landscapeItemOut = LinkedHashMap<String, JsonElement>()
                JsonUtils.putString(landscapeItemOut, "id", item.shortId)
                JsonUtils.putString(landscapeItemOut, "name", item.name)
                JsonUtils.putString(landscapeItemOut, "geoname_id", item.geonameId)
                JsonUtils.putInt(landscapeItemOut, "v", item.version)
                val views = item.views
                if (views != null) {
                    val viewArray = ArrayList<JsonElement>()
                    for(s in views) viewArray.add(JsonPrimitive(s))
                    JsonUtils.putArray(landscapeItemOut, "views", JsonArray(viewArray))
                }
                l.add(JsonObject(landscapeItemOut))
            } catch (e: Exception) {
                CrashReporting.logException(e)
            }
        }
    }

    companion object {
        const val FEATURE_CODE_ADM: String = "ADM"
        const val FEATURE_CODE_PPLX: String = "PPLX"
        const val FEATURE_CODE_AIRP: String = "AIRP"

        /**
         * Returns a new array holding the same LandscapeItem instances, so a change to an item
         * shows through both owners.
         */
        private fun cloneItems(itemArray: Array<LandscapeItem>?): Array<LandscapeItem>? {
            itemArray ?: return null
            val result = itemArray.copyOf()
            for (i in itemArray.indices) {
                result[i] = itemArray[i]
            }
            return result
        }
    }
}
