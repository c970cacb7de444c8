/*
 * Holds one location's state by pairing a ServerLocationInfo with user-level settings: a custom
 * name, landscape id, weather provider ids, season id, demo and auto-detected flags, an optional
 * station and, for districts, an optional city record. Nearly every accessor calls assertThread,
 * and the server info and city info are registered as inter-thread children of this object.
 * Setters that change visible data do not notify at once; they mark flags on a lazily created
 * LocationInfoDelta through requestDelta, and a later apply call dispatches that delta once on
 * onChange and clears it. readJson and writeJson persist the state under fixed keys, and copy and
 * setContent duplicate it. Country-dependent answers such as traffic side, weekends, holidays and
 * region checks come from the first segments of the server path.
 */
package yo.lib.mp.model.location

import astro.GeoLocation
import astro.MoonEphemeris
import app.core.DebugFlags
import app.core.Log2
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadProtected
import app.telemetry.CrashReporting
import app.time.TimeUtils
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * Location info, combines server info and user set data
 */
class LocationInfo : ThreadProtected {
    // server data
    private var _serverInfo: ServerLocationInfo? = null
    /**
     * User override of the name; while null, name falls back to serverInfo.name, and resetName
     * returns it to null.
     */
    private var _name: String? = null
    /**
     * Changes to this flag and to isDemo go through setters that record nothing in the delta, so
     * they alone raise no change event on apply.
     */
    private var isAutoDetected = false

    /**
     * Landscape chosen for this location itself; findLandscapeId may prefer the city's value or
     * the server's default over it.
     */
    private var landscapeId: String? = null

    // providers used for current weather
    private var currentProviderId: String? = null

    // providers used for forecasts
    private var forecastProviderId: String? = null

    /**
     * When location is a district, reference city
     */
    var cityInfo: LocationInfo? = null
        set(value) {
            // Only the current city stays registered as an inter-thread child: the old one is
            // removed before the new one is added, and an unchanged value returns early without
            // marking the delta.
            if (field == value) return
            field?.let { removeInterThreadChild(it) }
            value?.let { addInterThreadChild(it) }
            field = value
            requestDelta().all = true
        }

    private var isDemo = false

    /**
     * Receives the single DeltaEvent that apply builds from the pending delta.
     */
    @JvmField
    var onChange = EventDispatcher()

    /**
     * Changes collected since the last apply; null means nothing is pending.
     */
    private var delta: LocationInfoDelta? = null

    /**
     * Passing null leaves serverInfo unset, so id, path, name and requestDelta throw until
     * readJson supplies server data; isComplete reports this state.
     */
    constructor(info: ServerLocationInfo?) : super() {
        if (info != null) setServerInfo(info)
    }

    constructor(info: ServerLocationInfo?, k: ThreadController?) : super(k) {
        if (info != null) setServerInfo(info)
    }

    /**
     * One ephemeris instance is shared by isDaylight and isNightAtGmt; each call sets its own time
     * first, so the result depends only on the time passed in.
     */
    val sunMoonStateComputer: MoonEphemeris by lazy {
        assertThread()
        MoonEphemeris()
    }

    /**
     * Country ID, the first segment of the location path
     */
    val countryId: String by lazy {
        assertThread()
        val path = path
        val i = path.indexOf("/")
        if (i == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
        path.substring(0, i)
    }

    /**
     * Second path segment, also cached on first access: "A/B/C" gives "B", while "A/B" and "A"
     * give null because a second "/" is required.
     */
    private val regionId: String? by lazy {
        assertThread()
        val path = path
        val i = path.indexOf("/")
        val i2 = if (i != -1) path.indexOf("/", i + 1) else -1
        if (i != -1 && i2 != -1) {
            path.substring(i + 1, i2)
        } else null
    }

    /**
     * Country's traffic side
     */
    val trafficSide: Int by lazy {
        // 1 for the countries in the left-hand traffic list, 2 for all others.
        assertThread()
        val countryId = LocationId.stripGn(countryId)
        if (setOf(*LEFT_HAND_TRAFFIC_COUNTRIES).contains(countryId)) 1 else 2
    }


    /**
     * Dates are built in year 2000 because isNotableDate compares only their day and month; the 0
     * returned for other countries is then tested with TimeUtils.isUndefined.
     */
    private fun getIndependenceDate(): Long {
        assertThread()
        when (countryId) {
            "2017370" -> return TimeUtils.dateOf(2000, 6, 12)
            "6252001" -> return TimeUtils.dateOf(2000, 7, 4)
            "6251999" -> return TimeUtils.dateOf(2000, 7, 1)
        }
        // not implemented for other countries
        return 0
    }

    /**
     * Decides which Easter computation isNotableDate asks EasterDateFinder for, since it passes
     * the negation of this value as the astro flag.
     */
    private val isOrthodoxEasterCountry: Boolean
        get() {
            assertThread()
            return (countryId == "2017370" || countryId == "690791" || countryId == "630336" || countryId == "3194884"
                    || countryId == "6290252" || countryId == "1522867")
        }
    val earthPosition: GeoLocation
        get() {
            assertThread()
            return serverInfo.earthPosition
        }
    val id: String
        get() {
            assertThread()
            return serverInfo.id
        }
    val name: String
        get() {
            assertThread()
            val name = _name
            return name ?: serverInfo.name
        }
    val path: String
        get() {
            assertThread()
            return serverInfo.path
        }

    fun getLandscapeId(): String? {
        assertThread()
        return landscapeId
    }

    /**
     * Chosen purely by countryId, with 0.01 for every country not listed; unlike most getters this
     * one does not call assertThread.
     */
    val blmPercent: Float
        get() = if (countryId == "2635167" || countryId == "3175395") {
            0.1f
        } else if (countryId == "6252001" || countryId == "3017382") {
            0.3f
        } else if (countryId == "3562981") {
            0.8f
        } else {
            0.01f
        }

    /**
     * A null result means no provider was chosen for that request. "nowcasting" always yields a
     * fixed id and cannot be changed through setProviderId; unknown request ids throw.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalStateException("Unexpected requestId=$requestId")
        }
    }

    /**
     * Throws IllegalStateException while no server info has been set.
     */
    val serverInfo: ServerLocationInfo
        get() = checkNotNull(_serverInfo)

    /**
     * The previous server info is unregistered as an inter-thread child before the new one is
     * stored and registered.
     */
    private fun setServerInfo(info: ServerLocationInfo?) {
        _serverInfo?.let { removeInterThreadChild(it) }
        checkNotNull(info)
        _serverInfo = info
        addInterThreadChild(info)
    }

    val timeZone: Float
        get() {
            assertThread()
            return serverInfo.timeZone
        }
    /**
     * Compared by identity, so assigning an equal but distinct StationInfo still marks the delta;
     * only the stationInfo flag is set, not all.
     */
    var stationInfo: StationInfo? = null
        get() {
            assertThread()
            return field
        }
        set(stationInfo) {
            assertThread()
            if (field === stationInfo) return
            field = stationInfo
            requestDelta().stationInfo = true
        }

    /**
     * Land season type id
     */
    var seasonId: String? = null
        get() {
            assertThread()
            return field
        }
        set(seasonId) {
            assertThread()
            if (field == seasonId) return
            field = seasonId
            requestDelta().all = true
        }
    /**
     * Throws when the server data carries no season map.
     */
    val seasonMap: SeasonMap
        get() {
            assertThread()
            return checkNotNull(serverInfo.seasonMap)
        }

    fun hasName(): Boolean {
        assertThread()
        return _name != null
    }

    fun setName(name: String) {
        assertThread()
        if (_name == name) return
        _name = name
        requestDelta().all = true
    }

    /**
     * "default" and "" are stored as null, so setProviderId("forecast", "default") while
     * forecastProviderId is already null returns without marking the delta. Only "current" and
     * "forecast" can be stored; any other request id throws.
     */
    fun setProviderId(requestId: String, value: String?) {
        var providerId = value
        if (providerId == "default" || providerId == "") providerId = null
        assertThread()
        check(providerId != "") { "LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId" }
        if (getProviderId(requestId) == providerId) return
        when (requestId) {
            "current" -> currentProviderId = providerId
            "forecast" -> forecastProviderId = providerId
            else -> throw IllegalStateException("Unexpected providerId=$providerId")
        }
        requestDelta().all = true
    }

    /**
     * @return city ID or the same ID if it is a city
     */
    fun resolveCityId(): String {
        assertThread()
        return serverInfo.cityId ?: id
    }

    /**
     * Ensures serverInfo exists before reading, then returns false as soon as the "server" node is
     * missing or its read fails, leaving every other field untouched. On success all user fields
     * are replaced and the whole delta is marked.
     */
    fun readJson(jo: JsonElement?): Boolean {
        assertThread()
        if (_serverInfo == null) {
            setServerInfo(ServerLocationInfo(null, null))
        }
        val serverNode = JsonUtils.getObject(jo, "server")
        val done = serverNode != null && serverInfo.readJson(serverNode)
        if (!done) return false
        setAutoDetected(JsonUtils.getBoolean(jo, "auto", false))
        _name = JsonUtils.getString(jo, "name")
        setLandscapeId(JsonUtils.getString(jo, "landscape"))
        currentProviderId = JsonUtils.getString(jo, "currentProviderId")
        forecastProviderId = JsonUtils.getString(jo, "forecastProviderId")
        // Empty provider strings are normalised to null, matching what setProviderId stores.
        if ("" == currentProviderId) currentProviderId = null
        if ("" == forecastProviderId) forecastProviderId = null
        seasonId = JsonUtils.getString(jo, "seasonId")
        setDemo(JsonUtils.getBoolean(jo, "demo", false))
        val stationNode = JsonUtils.getObject(jo, "station")
        // Debug builds only log an empty station node; it is still passed to StationInfo.fromJson.
        if (DebugFlags.isDebug && ((stationNode != null) && stationNode.isEmpty())) {
            Log2.i("readJson: empty station node for $id")
        }
        stationInfo = StationInfo.fromJson(stationNode)
        requestDelta().all = true
        return true
    }

    /**
     * For a district that has a city record the title is the city's name; otherwise it is this
     * location's own name.
     */
    fun formatTitle(): String {
        assertThread()
        var result: String = name
        if (serverInfo.isDistrict) {
            val cityInfo = cityInfo
            if (cityInfo != null) {
                result = cityInfo.name
            }
        }
        return result
    }

    /**
     * The delta is cleared before dispatch, so listeners that change this object while handling
     * the event start a new delta instead of altering the one being delivered. With nothing
     * pending no event is sent.
     */
    fun apply() {
        assertThread()
        val delta = delta ?: return
        val event = DeltaEvent(Event.changeType(), delta)
        this.delta = null
        onChange.dispatch(event)
    }

    /**
     * @return the location's own name for a district, otherwise null
     */
    fun formatSubtitle(): String? {
        assertThread()
        return if (!serverInfo.isDistrict) null else name
    }

    /**
     * The delta is tagged with the location id when it is created, so it needs server info to be
     * present.
     */
    fun requestDelta(): LocationInfoDelta {
        assertThread()
        var delta = delta
        if (delta == null) {
            delta = LocationInfoDelta(id)
            this.delta = delta
        }
        return delta
    }

    /**
     * Diagnostic text: the persisted JSON followed by derived values that writeJson does not
     * store.
     */
    override fun toString(): String {
        assertThread()
        val jo: MutableMap<String, JsonElement> = LinkedHashMap()
        writeJson(jo)
        var r: String = JsonUtils.toJsonString(JsonObject(jo))
        r += "\n"
        r += "resolvedLandscapeId=" + findLandscapeId()
        r += "\n"
        r += "isDistrict()=" + serverInfo.isDistrict
        r += "\n"
        r += "cityId=" + LocationId.normalizeIdOrNull(serverInfo.cityId)
        return r
    }

    /**
     * A district "X" whose city is named "Y" gives "Y, X"; a non-district gives only its name.
     */
    fun formatTitleWithSubtitle(): String {
        assertThread()
        val title = formatTitle()
        val subtitle = formatSubtitle() ?: return title
        return "$title, $subtitle"
    }

    fun isAutoDetected(): Boolean {
        assertThread()
        return isAutoDetected
    }

    fun setAutoDetected(value: Boolean) {
        assertThread()
        if (isAutoDetected == value) return
        isAutoDetected = value
    }

    /**
     * The literal string "null" is reported and ignored, keeping the previous value; writeJson
     * checks the same rule before saving.
     */
    fun setLandscapeId(id: String?) {
        assertThread()
        if (id == "null") {
            CrashReporting.reportException(IllegalStateException("landscape id is null string"))
            return
        }
        if (landscapeId == id) return
        landscapeId = id
        requestDelta().all = true
    }

    /**
     * A NaN time zone yields 0 instead of a local time.
     */
    val time: Long
        get() {
            assertThread()
            val timeZone = timeZone
            return if (timeZone.isNaN()) 0L else TimeUtils.getLocalTime(timeZone)
        }

    /**
     * Daylight needs a solar altitude above 10 while isNightAtGmt needs one below 0, so times with
     * an altitude between 0 and 10 count as neither.
     */
    fun isDaylight(t: Long): Boolean {
        assertThread()
        val computer = sunMoonStateComputer
        computer.setTime(t)
        return computer.topocentricPosition(earthPosition).altitude > 10
    }

    fun isDemo(): Boolean {
        assertThread()
        return isDemo
    }

    fun setDemo(value: Boolean) {
        assertThread()
        if (isDemo == value) return
        isDemo = value
    }

    val isRussia: Boolean
        get() = countryId == "2017370"
    val isUsa: Boolean
        get() {
            assertThread()
            return countryId == "6252001"
        }
    val isBelarus: Boolean
        get() = countryId == "630336"
    val isUkraine: Boolean
        get() {
            assertThread()
            return countryId == "690791"
        }
    val isCis: Boolean
        get() {
            assertThread()
            val id = countryId
            return (isRussia || isUkraine || id == "630336" || id == "617790" || id == "1522867" || id == "1512440"
                    || id == "1527747" || id == "1218197" || id == "1220409" || id == "614540" || id == "174982"
                    || id == "587116" || id == "614540")
        }
    /**
     * True for every country isCis accepts plus one further country id.
     */
    val isEmigrant: Boolean
        get() = isCis || countryId == "294640"
    val isComplete: Boolean
        get() {
            assertThread()
            return _serverInfo != null
        }

    /**
     * The copy is built with the one-argument constructor, so no ThreadController is passed to it,
     * and it receives an empty ServerLocationInfo that setContent then fills.
     */
    fun copy(): LocationInfo {
        assertThread()
        val result = LocationInfo(ServerLocationInfo())
        result.setContent(this)
        return result
    }

    /**
     * Copies into the existing serverInfo, so this object must already have one. The name and
     * provider ids are assigned directly, while the landscape, season, city and station setters
     * mark the delta. The city record is deep-copied only when the source is a district and
     * cleared otherwise.
     */
    fun setContent(ob: LocationInfo) {
        assertThread()
        serverInfo.setContent(ob.serverInfo)
        _name = ob._name
        setAutoDetected(ob.isAutoDetected())
        setLandscapeId(ob.getLandscapeId())
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        seasonId = ob.seasonId
        setDemo(ob.isDemo())
        this.cityInfo = if (ob.serverInfo.isDistrict) ob.cityInfo?.copy() else null
        stationInfo = ob.stationInfo?.copy()
    }

    /**
     * Unlike setName, this neither checks the thread nor marks the delta.
     */
    fun resetName() {
        _name = null
    }

    /**
     * Landscape id set for this location, or for its city when this is a district,
     * otherwise the one found by [ServerLocationInfo]
     */
    fun findLandscapeId(): String? {
        // For a district with a city record the city's landscape replaces this location's own,
        // even when the city's is null; only a null result then falls back to the server's choice.
        assertThread()
        var result = getLandscapeId()
        if (serverInfo.isDistrict) {
            val cityInfo = cityInfo
            if (cityInfo != null) {
                result = cityInfo.getLandscapeId()
            }
        }

        if (result == null) {
            result = serverInfo.findLandscapeId()
        }

        return result
    }

    /**
     * Every region accepted by isQuestionableTimeRegion is accepted here too; this check also adds
     * a country and two more regions.
     */
    fun isQuestionableRegion(): Boolean {
        return countryId == "130758"
            || regionId == "703883"
            || regionId == "694422"
            || regionId == "702657"
            || regionId == "709716"
            || regionId == "687699"
            || regionId == "706442"
    }

    fun isQuestionableTimeRegion(): Boolean {
        return regionId == "702657"
            || regionId == "709716"
            || regionId == "687699"
            || regionId == "706442"
    }

    /**
     * Month and day come from TimeUtils, and each case matches a fixed day range. For EASTER, with
     * an Easter day number N, days N-3 through N+1 match, a five-day window. INDEPENDENCE_DAY
     * ignores the year, so the year-2000 date matches every year.
     */
    fun isNotableDate(time: Long, type: Int): Boolean {
        assertThread()
        val month = TimeUtils.getMonth(time)
        val day = TimeUtils.getDayOfMonth(time)
        when (type)  {
            HALLOWEEN -> {
                return month == 9 && day >= 29 || month == 10 && day == 1
            }
            VALENTINE -> {
                return month == 1 && day >= 12 && day <= 14
            }
            FOOL_DAY -> {
                return month == 3 && day == 1
            }
            EASTER -> {
                val dayNumber = TimeUtils.toDayNumber(time)
                val astro = !isOrthodoxEasterCountry
                val year = TimeUtils.getYear(time)
                val easterDate = EasterDateFinder.find(year, astro)
                val easterDayNumber = TimeUtils.toDayNumber(easterDate)
                return dayNumber <= 1 + easterDayNumber && dayNumber >= easterDayNumber - 3
            }
            INDEPENDENCE_DAY -> {
                val date = getIndependenceDate()
                return !TimeUtils.isUndefined(date) && (day == TimeUtils.getDayOfMonth(date) && month == TimeUtils.getMonth(date))
            }
            else -> return false
        }
    }

    /**
     * Countries in FRI_SAT_WEEKEND_COUNTRIES_SET treat day ids 6 and 7 as the weekend; all others
     * use 7 and 1, following TimeUtils' numbering.
     */
    fun isWeekend(time: Long): Boolean {
        assertThread()
        val weekDayId = TimeUtils.getDayOfWeek(time)
        val id = countryId
        return if (FRI_SAT_WEEKEND_COUNTRIES_SET.contains(id)) weekDayId == 6 || weekDayId == 7 else weekDayId == 7 || weekDayId == 1
    }

    /**
     * Returns this location itself when it has no city record.
     */
    fun resolveCityInfo(): LocationInfo {
        assertThread()
        return cityInfo ?: return this
    }

    fun isNightAtGmt(gmtTime: Long): Boolean {
        assertThread()
        val computer = sunMoonStateComputer
        computer.setTime(gmtTime)
        return computer.topocentricPosition(earthPosition).altitude < 0
    }

    /**
     * Null when the country id has no entry in the map.
     */
    fun findCountryCode(): String? {
        return LocationConstants.geonameIdToCountryCode[countryId]
    }

    /**
     * Unlike toString, returns only the persisted JSON, without the derived values.
     */
    fun toJsonString(): String {
        val o: MutableMap<String, JsonElement> = LinkedHashMap()
        writeJson(o)
        return JsonUtils.toJsonStringNonNull(JsonObject(o))
    }

    /**
     * The "server" node is added before serverInfo fills it. "auto" is written only when set, demo
     * only when it differs from false, and the station node only when a station exists.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        val serverNode: MutableMap<String, JsonElement> = LinkedHashMap()
        JsonUtils.putObject(map, "server", JsonObject(serverNode))
        serverInfo.writeJson(serverNode)
        if (isAutoDetected()) {
            JsonUtils.putString(map, "auto", "true")
        }
        check(getLandscapeId() != "null") { "myLandscapeId is null string" }
        JsonUtils.putString(map, "name", _name)
        JsonUtils.putString(map, "landscape", getLandscapeId())
        JsonUtils.putString(map, "currentProviderId", currentProviderId)
        JsonUtils.putString(map, "forecastProviderId", forecastProviderId)
        JsonUtils.putString(map, "seasonId", seasonId)
        JsonUtils.putBooleanIfChanged(map, "demo", isDemo(), false)
        val station = stationInfo
        if (station != null) {
            val stationNode: MutableMap<String, JsonElement> = LinkedHashMap()
            JsonUtils.putObject(map, "station", JsonObject(stationNode))
            station.writeJson(stationNode)
        }
    }

    /**
     * Type codes accepted by isNotableDate; any other value makes it return false.
     */
    companion object {
        const val HALLOWEEN = 1
        const val VALENTINE = 2
        const val FOOL_DAY = 3
        const val EASTER = 4
        const val INDEPENDENCE_DAY = 5
        fun parseJsonString(s: String): LocationInfo? {
            val jo: JsonElement
            try {
                jo = JsonUtils.parseJson(s)
            } catch (t: Exception) {
                CrashReporting.setExtra("json", s)
                CrashReporting.reportException(t)
                return null
            }
            // Parse errors are reported and give null; a failed server read also gives null.
            val result = LocationInfo(null, null)
            if (!result.readJson(jo.jsonObject)) return null
            return result
        }
    }
}
