/*
 * Keeps track of the user's locations: which one is home, which one is selected, and an ordered
 * list of recent and favorite locations. It also turns the "#home" alias into a concrete location
 * id and works out which weather provider and request to use for a location. Mutators check that
 * they run on the controller thread, and once the manager is started they record what changed in a
 * lazily created LocationManagerDelta. requestDelta also schedules a repository JSON write.
 * validate later consumes the delta and dispatches it on onChange as a DeltaEvent. Geo-location
 * and IP-based detection feed home resolution through listeners, which are attached in
 * updateGeoLocationWatching and startIpLocationDetectTask.
 */
package yo.lib.mp.model.location

import app.flags.AppBuildInfo
import app.flags.FeatureFlags
import app.time.Timer
import kotlinx.serialization.json.JsonArray
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ControlledFunction
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import app.telemetry.CrashReporting
import json.JsonCasts
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2

/**
 * Call start before mutating methods that record changes, because requestDelta checks isStarted.
 * Call dispose to detach listeners and stop background work.
 */
class LocationManager {
  @JvmField
  var onChange = EventDispatcher()
  @JvmField
  var onStart = EventDispatcher()
  /**
   * The repository is built with this manager. requestDelta schedules its JSON writes, and
   * setFixedHomeId reads its isReadingProperties flag.
   */
  @JvmField
  val repository: LocationRepository = LocationRepository(this)
  var loadTask: LocationManagerLoadTask? = LocationManagerLoadTask(this)
  var geoInfoDownloader: GeoLocationInfoDownloader = SimpleGeoLocationInfoDownloader()
  var infoDownloader: LocationInfoDownloader = SimpleLocationInfoDownloader()
  /**
   * Its visited location ids drive the transient weather search. Its last-location event is wired
   * up only while geo-location is enabled.
   */
  val geoLocationMonitor: GeoLocationMonitor = GeoLocationMonitor(this)
  val geoLocationInfo = GeoLocationInfo()
  /**
   * Mirrors recentLocations by id and holds each entry's favorite flag. The methods that add and
   * remove recents update both collections together.
   */
  internal val recentLocationMap = HashMap<String, RecentLocation>()
  /**
   * The default of 15 * 1000 works out to 15000. The setter ignores writes that don't change the
   * value.
   */
  var transientWeatherRadiusMeters = 15 * 1000L
    set(value) {
      assertThread()
      if (field == value) return
      field = value
    }
  /**
   * Built with 60 * 1000, started in start and stopped in dispose.
   */
  var liveTimer = Timer(60 * 1000L)
    get() {
      assertThread()
      return field
    }
  /**
   * apply runs this controlled function. requestDelta asserts that it is idle, so changes can't be
   * requested while it is running.
   */
  private val validateAction = ControlledFunction(LocationManagerValidateActionClosure(this), "LocationManager")
  /**
   * The custom JVM names keep the generated accessors from clashing with the explicit
   * getFixedHomeId and setFixedHomeId methods.
   */
  @get:JvmName("fixedHomeIdValue")
  @set:JvmName("fixedHomeIdAssign")
  var fixedHomeId: String? = null
  /**
   * Either the "#home" alias or a concrete id. Only selectLocation and the internal setter change
   * it.
   */
  var selectedId = "#home"
    get() {
      assertThread()
      return field
    }
    internal set(value) {
      assertThread()
      field = value
    }
  /**
   * Runs when the monitor reports a new geo-location. If no fixed home exists yet, the detected
   * location becomes the fixed home, so this happens only the first time. Home is marked changed
   * whenever geo-location is enabled, and the listener then applies.
   */
  private val onLastGeoLocationChange = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      Log2.info("LocationManager.onLastGeoLocationChange(), this.fixedHomeId=${getFixedHomeId()}, isGeoLocationEnabled=${isGeoLocationEnabled}")
      assertThread()
      if (getFixedHomeId() == null) {
        // geoLocationInfo must already hold a location id when this event fires, otherwise this
        // throws.
        val locationId = geoLocationInfo.locationId ?: error("Required value was null.")
        val info = LocationInfoCollection.get(locationId)
        addFirstAutoDetectedLocation(info)
        if (isStarted) {
          requestDelta().home = true
          requestDelta().setLastGeoLocation(true)
        }
      }
      if (isGeoLocationEnabled && isStarted) {
        requestDelta().home = true
      }
      this@LocationManager.apply()
    }
  }
  /**
   * Any change to the geo-location info may change what "#home" resolves to, so home is marked
   * dirty. requestDelta requires the manager to be started.
   */
  private val onGeoLocationInfoChange = object : ObjectEventListener<Event> {
    override fun onEvent(value: Event) {
      requestDelta().home = true
    }
  }
  var ipLocationInfo: IpLocationInfo? = null
    get() {
      assertThread()
      return field
    }
  var ipLocationDetectTask: LocationInfoDownloadTask? = null
    get() {
      assertThread()
      return field
    }
    set(value) {
      assertThread()
      field = value
    }
  /**
   * Accumulates changes until validate consumes it. A null value means nothing is pending.
   */
  internal var delta: LocationManagerDelta? = null
  var isStarted: Boolean = false
  /**
   * Turning this on or off after start marks home changed and re-evaluates geo-location watching,
   * because resolveId prefers the geo-location only while it is enabled.
   */
  var isGeoLocationOn: Boolean = false
    get() {
      assertThread()
      return field
    }
    set(value) {
      assertThread()
      if (field == value) return
      field = value
      if (isStarted) {
        requestDelta().home = true
        updateGeoLocationWatching()
      }
    }
  /**
   * Records whether the listeners are currently attached, so attach and detach happen only once
   * per state change.
   */
  private var isMonitoringGeoLocation: Boolean = false

  /**
   * Handles the end of the IP detection task. A cancelled or failed task returns early. On success
   * the listener is detached, the task field is cleared and the detected id is stored for
   * resolveId. The location is then marked auto-detected with the global landscape, and everything
   * is invalidated and applied.
   */
  private val onIpLocationDetectFinish = object : ObjectEventListener<TaskEvent> {
    override fun onEvent(value: TaskEvent) {
      assertThread()
      val task = value.task as LocationInfoDownloadTask
      if (task.isCancelled) return
      if (task.error != null) {
        Log2.error("ipLocationDetect task error...\n" + task.error)
        return
      }
      task.onFinishSignal.remove(this)
      ipLocationDetectTask = null
      val info = task.info ?: error("Required value was null.")
      ipLocationInfo = IpLocationInfo().also {
        it.locationId = info.serverInfo.id
      }
      Log2.info("ip location detected...\n" + info)
      info.setLandscapeId("#global")
      info.setAutoDetected(true)
      info.apply()
      invalidate()
      this@LocationManager.apply()
    }
  }

  /**
   * Ordered list of recent location ids. The insertion code places new and re-favorited entries
   * right after the last favorite, which keeps favorites grouped at the front.
   */
  var recentLocations = ArrayList<String>()
    get() {
      assertThread()
      return field
    }

  val lastGeoLocationId: String?
    get() {
      assertThread()
      return geoLocationInfo.locationId
    }

  init {
    assertThread()
  }

  private fun assertThread() {
    Clock.threadController().assertThread()
  }

  // demo locations added on the first launch
  private fun addDefaultLocations() {
    val list: MutableList<String> = ArrayList()
    // The demo location entries are inline JSON under the key "location". Each element is read as
    // a LocationInfo.
    val locations = JsonUtils.getByPath(JsonCasts.jsonObject(JsonUtils.parseJson("{\n\t\t\"location\" :[\n\t\t{\n         \"landscape\": \"com.yowindow.town\",\n\t\t  \"demo\": \"true\",\n         \"server\": {\n             \"id\": \"gn:3067696\",\n             \"name\": \"Prague\",\n             \"path\": \"3077311/3067695/3067696\",\n             \"latitude\": \"50.09\",\n             \"longitude\": \"14.42\",\n             \"e_time_zone\": \"2:00\",\n             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n             \"icao_id\": \"LKKB\",\n             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n            }\n        },\n        {\n\t\t     \"demo\": \"true\",\n            \"server\": {\n\"icao_distance\": \"1.82548\",\n\"id\": \"5128581\",\n\"latitude\": \"40.71\",\n\"longitude\": \"-74.01\",\n\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n\"p\": \"8175133\",\n\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n\"elevation\": \"57\",\n\"e_time_zone\": \"-5:00\",\n\"path\": \"6252001/5128638/5128581\",\n\"landscapes\": {\n\"l\": [\n{\n\"id\": \"640\",\n\"name\": \"Empire State Building\",\n\"v\": \"9\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"150\",\n\"name\": \"Liberty Statue\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"203\",\n\"name\": \"Lower Manhattan\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"geoname_id\": \"5128581\",\n\"name\": \"New York skyline\",\n\"id\": \"204\"\n},\n{\n\"id\": \"210\",\n\"name\": \"Brooklyn Bridge\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"147\",\n\"name\": \"Chrysler Building\",\n\"geoname_id\": \"5128581\"\n}\n]\n},\n\"country_name\": \"United States\",\n\"icao_name\": \"MANHATTAN/DWNTWN\",\n\"name\": \"New York\",\n\"icao_id\": \"KJRB\"\n}\n\t\t  },\n         {\n             \"landscape\": \"com.yowindow.valley\",\n\t\t      \"demo\": \"true\",\n             \"server\": {\n                 \"id\": \"gn:2775220\",\n                 \"name\": \"Innsbruck\",\n                 \"path\": \"2782113/2763586/2775220\",\n                 \"latitude\": \"47.26\",\n                 \"longitude\": \"11.39\",\n                 \"e_time_zone\": \"2:00\",\n                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n                 \"icao_id\": \"LOWI\",\n                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n                 \"currentProviderId\": \"metar\",\n                 \"forecastProviderId\": \"yrno\"\n             }\n         },\n\n\n        {\n            \"landscape\": \"com.yowindow.oriental\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:1850147\",\n                \"name\": \"Tokyo\",\n                \"path\": \"1861060/1850144/1850147\",\n                \"latitude\": \"35.61\",\n                \"longitude\": \"139.58\",\n                \"e_time_zone\": \"9:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"RJTT\",\n                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n            }\n        },\n        {\n            \"landscape\": \"com.yowindow.seaside\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:5368361\",\n                \"name\": \"Los Angeles\",\n                \"path\": \"6252001/5332921/5368361\",\n                \"latitude\": \"34.05\",\n                \"longitude\": \"-118.24\",\n                \"e_time_zone\": \"-8:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"KCQT\",\n                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n            }\n        },\n        {\n  \"demo\": \"true\",\n  \"server\": {\n    \"id\": \"2643743\",\n    \"name\": \"London\",\n    \"path\": \"2635167/6269131/2643743\",\n    \"latitude\": \"51.51\",\n    \"longitude\": \"-0.13\",\n    \"p\": \"7556900\",\n    \"elevation\": \"25\",\n    \"country_name\": \"United Kingdom\",\n    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n    \"e_time_zone\": \"01:00\",\n    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n    \"feature_code\": \"PPLC\",\n    \"icao_id\": \"EGRB\",\n    \"landscapes\": {\n        \"l\": [\n        {\n            \"id\": \"1717\",\n                \"v\": \"2\",\n            \"name\": \"Shard and Bridge Tower\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"id\": \"558\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"3\",\n            \"name\": \"Parliament\"\n        },\n        {\n            \"name\": \"Saint Paul Cathedral\",\n                \"v\": \"3\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"504\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"v\": \"2\",\n            \"name\": \"Ayuntamiento\",\n            \"id\": \"1852\"\n        },\n        {\n            \"id\": \"506\",\n                \"geoname_id\": \"2643743\",\n            \"name\": \"Tower Bridge\",\n            \"v\": \"3\"\n        },\n        {\n            \"id\": \"505\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"2\",\n            \"name\": \"Tower\"\n        },\n        {\n            \"v\": \"2\",\n                \"name\": \"London skyline\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"502\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"name\": \"Buckingham Palace\",\n            \"v\": \"2\",\n            \"id\": \"501\"\n        },\n        {\n            \"id\": \"1851\",\n                \"name\": \"North Bank\",\n            \"v\": \"2\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"name\": \"The Shard 2\",\n                \"geoname_id\": \"2643743\",\n            \"id\": \"2223\"\n        }\n]\n    }\n    }\n    }\n]\n       }")),
      "location") as JsonArray
    for (element in locations) {
      val info = LocationInfo(null)
      info.readJson(element)
      list.add(info.id)
      LocationInfoCollection.put(info)
    }
    addRecents(list, false)
    apply()
  }

  /**
   * Makes the auto-detected location the fixed home and selects home.
   * A landscape other than the default one is replaced with the global landscape.
   */
  fun addFirstAutoDetectedLocation(info: LocationInfo?) {
    // If info is null, no fixed home is set, but home is still selected.
    assertThread()
    var info = info
    if (info != null) {
      info.setAutoDetected(true)

      // The id is captured before any district-to-city swap, so the original location becomes the
      // fixed home. Only the landscape check and override use the city's info.
      val id: String = info.id
      val serverInfo = info.serverInfo
      if (serverInfo.isDistrict) {
        // district location, override it with city
        val cityId = serverInfo.cityId ?: error("Required value was null.")
        info = LocationInfoCollection.get(cityId)
      }
      val lm = YoModel.landscapeManager
      if (info.getLandscapeId() != lm.getDefaultLandscapeId()) {
        info.setLandscapeId("#global")
      }

      setFixedHomeId(id)
    }
    // With selectOnly set to true, selecting "#home" does not add it to the recents.
    selectLocation("#home", true)
  }

  /**
   * Trims entries from the tail while more than MAX_RECENT_LOCATIONS_COUNT remain, stopping at the
   * first favorite found at the tail. For example, with 72 entries and non-favorite tails, two are
   * removed.
   */
  private fun purgeOldRecents() {
    assertThread()
    while (this.recentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
      val lastIndex = this.recentLocations.size - 1
      val id = this.recentLocations[lastIndex]
      val looked = this.recentLocationMap[id]
      if (looked!!.isFavorite) {
        // favorites are never purged
        break
      }
      this.recentLocations.removeAt(lastIndex)
      this.recentLocationMap.remove(id)
      var canDoAction = true
      // In debug builds the id must not still be in the list after removal. The check throws an
      // IllegalStateException otherwise.
      if (DebugFlags.isDebug && this.recentLocations.contains(id)) {
        canDoAction = false
      }
      check(canDoAction) { "Duplicate location id $id" }
      Log2.tagged(LOG_TAG, "removeOldRecents: removing $id")
    }
  }

  /**
   * Moves an existing non-favorite entry, or inserts a new one, directly after the last favorite.
   * A favorite that is already present is left where it is.
   */
  fun addRecent(id: String) {
    assertThread()
    Log2.tagged(LOG_TAG, "addRecent: $id")
    // Ids must start with "gn:", otherwise check throws.
    validateLocationId(id)
    val exists = this.recentLocationMap.containsKey(id)
    if (exists) {
      val looked = this.recentLocationMap[id] ?: error("Required value was null.")
      if (looked.isFavorite) {
        // favorites always stay in front
        return
      }
      this.recentLocations.remove(id)
    }

    // Scans backwards and stops at the last favorite. After previous(), nextIndex() is the index
    // of the element just returned. For [A*, B*, C] the scan stops at B and gives 1, so the insert
    // goes to position 2.
    var lastFavoriteIndex = -1
    val it = recentLocations.listIterator(recentLocations.size)
    while (it.hasPrevious()) {
      val recentId = it.previous()
      val recentLocation = recentLocationMap[recentId]
      if (recentLocation?.isFavorite ?: false) {
        lastFavoriteIndex = it.nextIndex()
        break
      }
    }

    val index = if (lastFavoriteIndex >= 0) lastFavoriteIndex + 1 else 0

    if (DebugFlags.isDebug) {
      check(!recentLocations.contains(id)) { "Duplicate location id=$id" }
    }

    if (!recentLocations.contains(id)) {
      recentLocations.add(index, id)
    }
    if (!exists) {
      recentLocationMap[id] = RecentLocation()
    }
    if (DebugFlags.isDebug) {
      check(recentLocations.contains(id) && recentLocationMap.containsKey(id)) { "Inconsistent recent location collection state" }
    }
    if (isStarted) {
      requestDelta().setRecents(true)
    }
  }

  /**
   * Same as addRecent(id), but tries the requested position. The position is pushed past the
   * favorites, and one beyond the last existing index means append.
   */
  fun addRecent(index: Int, id: String) {
    Log2.tagged(LOG_TAG, "addRecent: pos=$index, $id")
    assertThread()
    validateLocationId(id)
    val exists = this.recentLocationMap.containsKey(id)
    if (exists) {
      val looked = this.recentLocationMap[id] ?: error("Required value was null.")
      if (looked.isFavorite) {
        // favorites always stay in front
        return
      }
      this.recentLocations.remove(id)
    }

    var lastFavoriteIndex = -1
    val it = recentLocations.listIterator(recentLocations.size)
    var index = index
    while (it.hasPrevious()) {
      val recentId = it.previous()
      val recentLocation = recentLocationMap[recentId]
      if (recentLocation?.isFavorite ?: false) {
        lastFavoriteIndex = it.nextIndex()
        break
      }
    }
    // Example with [A*, B, C] and a request for index 0: the last favorite is at 0, so the index
    // becomes 1. With [B, C] and a request for 5, the index becomes -1 and the id is appended.
    if (index <= lastFavoriteIndex) index = lastFavoriteIndex + 1
    if (index > this.recentLocations.size - 1) index = -1

    if (DebugFlags.isDebug) {
      check(!this.recentLocations.contains(id)) { "Duplicate location id=$id" }
    }

    Log2.tagged(LOG_TAG, "addRecent: inserting to pos=$index")

    if (!this.recentLocations.contains(id)) {
      if (index < 0) this.recentLocations.add(id) else recentLocations.add(index, id)
    }

    if (!exists) {
      recentLocationMap[id] = RecentLocation()
    }
    if (DebugFlags.isDebug) {
      check(recentLocations.contains(id) && recentLocationMap.containsKey(id)) { "Inconsistent recent location collection state" }
    }
    if (isStarted) {
      requestDelta().setRecents(true)
    }
  }

  /**
   * Both indexes must be within the current list, otherwise check throws. This reorders
   * recentLocations only and does not touch favorite flags or the map.
   */
  fun moveRecent(fromIndex: Int, toIndex: Int) {
    Log2.info("LocationManager.moveRecent($fromIndex, $toIndex)")
    check(fromIndex >= 0 && fromIndex < this.recentLocations.size) { "fromIndex is out of range, value=$fromIndex" }
    check(toIndex >= 0 && toIndex < this.recentLocations.size) { "toIndex is out of range, value=$toIndex" }
    if (fromIndex == toIndex) return

    // Forward move: shifts the entries in between one slot left. [A, B, C, D] from 1 to 3 gives
    // [A, C, D, B].
    if (fromIndex < toIndex) {
      val movedId: String = recentLocations[fromIndex]
      var i = fromIndex
      while (i < toIndex) {
        recentLocations[i] = recentLocations[i + 1]
        i++
      }
      recentLocations[toIndex] = movedId
    } else {
      val movedId: String = recentLocations[fromIndex]
      var i = fromIndex
      while (i >= toIndex + 1) {
        recentLocations[i] = recentLocations[i - 1]
        i--
      }
      recentLocations[toIndex] = movedId
    }
    if (isStarted) {
      requestDelta().setRecents(true)
    }
  }

  /**
   * Bulk load into empty collections only; a non-empty state throws. Every id gets the same
   * favorite flag, in input order, and no reordering around favorites happens here.
   */
  fun addRecents(recents: MutableList<String>, isFavorite: Boolean) {
    assertThread()
    Log2.tagged(LOG_TAG, "addRecents: " + recents.size)
    check(this.recentLocations.isEmpty() && this.recentLocationMap.isEmpty()) { "Recents NOT empty" }

    for (id in recents) {
      // A duplicate in the input throws in debug builds. In release builds it is skipped.
      if (this.recentLocations.contains(id)) {
        check(!DebugFlags.isDebug) { "Duplicate location $id" }
      } else {
        val looked = this.recentLocationMap[id]
        // An id that is missing from the list but present in the map is reported to crash
        // reporting and not added.
        if (looked != null) {
          val crashReporting = CrashReporting.Companion
          crashReporting.setStringKey("id", id)
          crashReporting.recordException(IllegalStateException("Location is already added"))
        } else {
          this.recentLocations.add(id)
          this.recentLocationMap[id] = RecentLocation(isFavorite)
        }
      }
    }

    if (recents.isNotEmpty()) {
      invalidate()
    }
  }

  /**
   * The id must be in recentLocationMap. An unknown or null id throws a NullPointerException at
   * the !! operator.
   */
  fun isFavorite(id: String?): Boolean {
    assertThread()
    val looked = this.recentLocationMap[id]
    return looked!!.isFavorite
  }

  /**
   * Moves the location to the top of the recent locations list.
   */
  fun moveToTop(recentLocationId: String) {
    assertThread()
    check(recentLocationId != "#home")
    // The id is resolved, but the map lookup and the insert below use the argument as passed.
    val id = this.resolveId(recentLocationId) ?: error("Required value was null.")
    check(this.recentLocations.contains(id)) { "Unknown location id=$id" }
    check(this.recentLocationMap.containsKey(id)) { "Location id=$id is not present in map" }
    check(this.recentLocations.isNotEmpty()) { "Recent location list is empty" }

    val movedRecent = this.recentLocationMap[recentLocationId] ?: error("Required value was null.")
    val from = recentLocations.indexOf(id)
    Log2.tagged(LOG_TAG, "moveToTop: $recentLocationId, from=$from")
    if (from == 0) {
      return
    }

    val topId = this.recentLocations.first()
    val topRecent = this.recentLocationMap[topId] ?: error("Required value was null.")

    // A non-favorite may not be moved above a favorite that is already at the top.
    check(movedRecent.isFavorite || !topRecent.isFavorite) { "Invalid recent locations state: movedRecent.isFavorite=${movedRecent.isFavorite}, topRecent.isFavorite=${topRecent.isFavorite}" }

    this.recentLocations.removeAt(from)
    this.recentLocations.add(0, recentLocationId)
  }

  /**
   * The "gn:" prefix check runs first. The empty-string branch throws in debug builds and only
   * records the exception in release builds.
   */
  private fun validateLocationId(id: String) {
    check(id.startsWith("gn:")) { "gn missing, id=$id" }
    val e = IllegalStateException("locationId can't be null or empty")
    if (id == "") {
      if (DebugFlags.isDebug) throw e
      else CrashReporting.recordException(e)
    }
  }

  /**
   * Does nothing when no delta is pending. When home changed, it refreshes the saved home country
   * code and the license user origin from the resolved home. The delta is cleared before dispatch,
   * so listeners see a fresh state.
   */
  internal fun validate() {
    assertThread()
    val delta: LocationManagerDelta = delta ?: return
    if (delta.home) {
      val model = YoModel
      val info = LocationInfoCollection.get(model.locationManager.resolveHomeId())
      GeneralSettings.lastHomeCountryCode = info.findCountryCode()
      model.licenseManager.updateUserOrigin()
    }
    this.delta = null
    dispatchOnChange(delta)
  }

  private fun dispatchOnChange(delta: LocationManagerDelta) {
    assertThread()
    val e = DeltaEvent(Event.changeType(), delta)
    this.onChange.dispatch(e)
  }

  /**
   * Runs the controlled validate action.
   */
  fun apply() {
    validateAction.call()
  }

  fun clear() {
    clearRecents()
  }

  fun isFixedHomeDefined(): Boolean {
    return getFixedHomeId() != null
  }

  fun getFixedHomeId(): String? {
    assertThread()
    return this.fixedHomeId
  }

  /**
   * Sets the id of the location selected by user as home.
   * Used to resolve home location id "#home"
   */
  fun setFixedHomeId(id: String?) {
    assertThread()
    if (this.getFixedHomeId() == id) return
    // Clearing the home outside of property reading is recorded as a non-fatal exception.
    if (id == null && !repository.isReadingProperties) {
      CrashReporting.recordException(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
    }
    val previousHomeId = this.fixedHomeId
    this.fixedHomeId = id
    if (id != null) {
      if (previousHomeId != null) {
        addRecent(previousHomeId)
        if (isStarted) {
          requestDelta().setAll(true)
        }
      } else {
        if (isStarted) {
          val info = LocationInfoCollection.get(resolveCityId(id))
          info.setLandscapeId("#global")
          info.apply()
        }
      }
    }
    if (isStarted) {
      requestDelta().home = true
    }
  }

  /**
   * Empties both recent collections. invalidate marks everything changed only when the manager is
   * started.
   */
  fun clearRecents() {
    assertThread()
    this.recentLocations.clear()
    this.recentLocationMap.clear()
    invalidate()
  }

  fun invalidate() {
    assertThread()
    if (isStarted) {
      requestDelta().setAll(true)
    }
  }

  /**
   * Listeners are detached only if they were attached. Any running IP detection task is cancelled
   * and forgotten.
   */
  fun dispose() {
    assertThread()
    if (isMonitoringGeoLocation) {
      geoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
      geoLocationInfo.onChange.remove(onGeoLocationInfoChange)
      isMonitoringGeoLocation = false
    }
    geoLocationMonitor.dispose()
    val task = this.ipLocationDetectTask
    if (task != null) {
      task.cancel()
      this.ipLocationDetectTask = null
    }
    liveTimer.stop()
    this.geoInfoDownloader.dispose()
  }

  companion object {

    const val LOG_TAG = "LocationManager"

    /**
     * purgeOldRecents uses this as the tail-trimming limit, and favorites at the tail are exempt.
     */
    const val MAX_RECENT_LOCATIONS_COUNT = 70

    /**
     * When true, the transient weather search logs each step.
     */
    @JvmField
    var TRACE_RECENT_WEATHER_SEARCH = false

    @JvmStatic
    fun formatEarthCoordinateOrNull(coordinate: Double): String? {
      if (coordinate.isNaN()) return null

      return Clock.format(coordinate, "%.5f")
    }

    @JvmStatic
    fun formatLatitudeOrNull(latitude: Double): String? = formatEarthCoordinateOrNull(latitude % 90)

    @JvmStatic
    fun formatLongitudeOrNull(longitude: Double): String? = formatEarthCoordinateOrNull(longitude % 180)
  }

  /**
   * "#home" is rejected: debug builds throw, release builds record the exception and return
   * without adding. Otherwise the id is added and the list is trimmed to
   * MAX_RECENT_LOCATIONS_COUNT.
   */
  fun addRecentAndPurgeOld(id: String) {
    assertThread()
    if (id == "#home") {
      val e = IllegalStateException("Home location not allowed in recents")
      if (DebugFlags.isDebug) {
        throw e
      } else {
        CrashReporting.recordException(e)
      }
      return
    }
    addRecent(id)
    purgeOldRecents()
  }

  fun hasRecent(id: String?): Boolean {
    assertThread()
    return this.recentLocations.indexOf(id) != -1
  }

  /**
   * Starts from the most recently visited geo-location, which is the last index. With no visited
   * locations, it falls back to the cached record for the resolved home. Both paths wrap the
   * callback in the same closure type.
   */
  fun findBestTransientWeatherRecord(requestId: String, callback: WeatherCacheRecord.Callback) {
    assertThread()
    val geoLocationMonitor = this.geoLocationMonitor
    val startSearchAt = geoLocationMonitor.visitedLocationIds.size - 1
    if (startSearchAt == -1) {
      // no geo-locations, fall back to the resolved home weather
      val request = this.createWeatherRequest(this.resolveHomeId(), requestId)
      if (TRACE_RECENT_WEATHER_SEARCH) {
        Log2.info("No geo-locations found, looking for resolved home weather, request...\n$request")
      }
      WeatherManager.cache.asyncRequestRecord(request, LocationManagerFindBestTransientWeatherRecordClosure(callback))
    } else {
      if (TRACE_RECENT_WEATHER_SEARCH) {
        Log2.info("Start searching for best weather in visited geo-locations, requestId=$requestId...")
      }
      deepFindBestTransientWeatherRecord(requestId, startSearchAt, LocationManagerFindBestTransientWeatherRecordClosure(callback))
    }
  }

  /**
   * An index of -1 or an id with no stored info ends the search with a null result. Otherwise the
   * cached record for that location is requested, and the closure receives the index so it can
   * continue. requestId must not be null here.
   */
  fun deepFindBestTransientWeatherRecord(requestId: String?, nextIndex: Int, callback: WeatherCacheRecord.Callback) {
    assertThread()
    val geoLocationMonitor = this.geoLocationMonitor
    val visitedLocationIds = geoLocationMonitor.visitedLocationIds
    val next = nextIndex
    if (next == -1) {
      // last resort
      callback.run(null)
      return
    }
    val locationId = visitedLocationIds[next]
    val location = LocationInfoCollection.getOrNull(locationId)
    if (location == null) {
      callback.run(null)
      return
    }
    val locationRequest = this.createWeatherRequest(locationId, requestId)
    WeatherManager.cache.asyncRequestRecord(locationRequest, LocationManagerDeepFindBestTransientWeatherRecordClosure(location, this, callback, requestId!!, next))
  }

  /**
   * The city's server info can name a provider for the request. If it doesn't, WeatherManager's
   * default for that request is used.
   */
  fun resolveDefaultProviderId(id: String?, requestId: String): String {
    assertThread()
    val locationId = this.resolveCityIdOrNull(id) ?: error("Required value was null.")
    val info = LocationInfoCollection.get(locationId)
    val providerId = info.serverInfo.getProviderId(requestId)
    if (providerId != null) {
      return providerId
    }
    return WeatherManager.resolveProviderId(requestId)
  }

  /**
   * Triggers an asynchronous cache lookup without a callback, purely to load the record.
   */
  fun updateWeatherFromCache(locationId: String?, requestId: String?) {
    assertThread()
    val locationRequest = this.createWeatherRequest(locationId, requestId)
    WeatherManager.cache.asyncRequestRecord(locationRequest, null)
  }

  /**
   * Attaches or detaches the geo-location listeners and requests or releases monitoring, depending
   * on whether geo-location is enabled. Repeated calls in the same state return early.
   */
  fun updateGeoLocationWatching() {
    assertThread()
    val isGeoLocationEnabled = isGeoLocationEnabled
    Log2.info("LocationManager.updateGeoLocationWatching(), $isGeoLocationEnabled, isGeoLocationAvailable=$isGeoLocationAvailable, isGeoLocationOn=$isGeoLocationOn")
    if (this.isMonitoringGeoLocation == isGeoLocationEnabled) return
    this.isMonitoringGeoLocation = isGeoLocationEnabled
    val geoLocationMonitor = this.geoLocationMonitor
    if (!isGeoLocationEnabled) {
      geoLocationMonitor.onLastGeoLocationChange.remove(this.onLastGeoLocationChange)
      this.geoLocationInfo.onChange.remove(this.onGeoLocationInfoChange)
      geoLocationMonitor.releaseMonitoring()
    } else {
      geoLocationMonitor.onLastGeoLocationChange.add(this.onLastGeoLocationChange)
      this.geoLocationInfo.onChange.add(this.onGeoLocationInfoChange)
      geoLocationMonitor.requestMonitoring()
    }
  }

  val isIpLocationDetectTaskPending: Boolean
    get() {
      assertThread()
      val task = this.ipLocationDetectTask
      return task?.isRunning ?: false
    }

  /**
   * Only one detection is meaningful. Calling this after the IP location is known throws. The
   * "auto" request asks the server to locate the client, and the finish listener stores the
   * result.
   */
  fun startIpLocationDetectTask(): LocationInfoDownloadTask {
    assertThread()
    if (this.ipLocationInfo != null) {
      throw IllegalStateException("ipLocationInfo is already known")
    }
    val taskRequest = ServerLocationInfoRequest("auto")
    taskRequest.clientItem = "IpLocationDetectTask"
    val task = LocationInfoDownloadTask(taskRequest)
    task.name = "IpLocationDetectTask"
    task.onFinishSignal.add(onIpLocationDetectFinish)
    task.start()
    this.ipLocationDetectTask = task
    return task
  }

  /**
   * True only when the build supports geo-location and the feature flag allows it.
   */
  val isGeoLocationAvailable: Boolean
    get() {
      assertThread()
      return AppBuildInfo.isGeoLocationSupported() && FeatureFlags.INSTANCE.isGeoLocationAllowed()
    }

  val isGeoLocationEnabled: Boolean
    get() {
      assertThread()
      return this.isGeoLocationAvailable && this.isGeoLocationOn
    }

  /**
   * Replace info of current home with selected.
   */
  fun selectHomeLocation(info: LocationInfo) {
    assertThread()
    val locationId = info.id
    // set selection to home location
    this.selectLocation("#home", true)
    // set home id
    this.setFixedHomeId(locationId)
  }

  /**
   * Returns null when the location has no stored info. For home's "current" request with a weather
   * station, the location's own current provider wins. A forecast from "nws" outside the USA is
   * replaced with "yrno".
   */
  fun findSelectedProviderId(locationId: String?, requestId: String): String? {
    assertThread()
    val info = LocationInfoCollection.getOrNull(this.resolveCityIdOrNull(locationId)) ?: return null
    if (locationId == "#home" && requestId == "current" && info.stationInfo != null) {
      return info.getProviderId("current")
    }
    var providerId = info.getProviderId(requestId)
    if (providerId == null && WeatherManager.isClientDictatesProvider(requestId)) {
      providerId = WeatherManager.resolveProviderId(requestId)
    }
    if (requestId == "forecast" && providerId == "nws" && !info.isUsa) {
      return "yrno"
    }
    return providerId
  }

  fun createWeatherRequest(locationId: String?, requestId: String?): WeatherRequest {
    assertThread()
    return createWeatherRequest(locationId, requestId, null)
  }

  /**
   * Rejects a null location id, an id that is empty after stripping "gn:", a null request id, and
   * request ids other than "current", "forecast" and "nowcasting". "current" requests also get an
   * empty params map and the city's station id, if the city has one.
   */
  fun createWeatherRequest(locationId: String?, requestId: String?, providerId: String?): WeatherRequest {
    assertThread()
    if (locationId == null) {
      throw IllegalArgumentException("locationId is null")
    }
    if (LocationId.stripGn(locationId) == "") {
      throw IllegalArgumentException("locationId is an empty string")
    }
    if (requestId == null) {
      throw IllegalArgumentException("requestId is null")
    }
    if ("current" != requestId && "forecast" != requestId && "nowcasting" != requestId) {
      throw IllegalArgumentException("Unexpected requestId=" + requestId)
    }
    val id = this.resolveId(locationId) ?: error("Required value was null.")
    val provider = providerId ?: this.findSelectedProviderId(locationId, requestId)
    val result = WeatherRequest(id, requestId, provider)
    if ("current" == requestId) {
      result.params = HashMap()
      val cityId = this.resolveCityIdOrNull(id)
      if (cityId != null) {
        val stationId = LocationInfoCollection.get(cityId).stationInfo?.id
        result.stationId = stationId
      }
    }
    return result
  }

  fun resolveHomeId(): String {
    assertThread()
    return this.resolveId("#home") ?: error("Required value was null.")
  }

  /**
   * Get id of location in the order of preference:
   * 1) geo-location
   * 2) user's select
   * 3) ip-based detection
   * 4) default
   */
  fun resolveId(id: String?): String? {
    assertThread()
    if (id == null) return null
    if (id == "#home") {
      if (this.isGeoLocationEnabled) {
        val fromGeo = this.geoLocationInfo.locationId
        if (fromGeo != null) return fromGeo
      }
      val selected = this.getFixedHomeId()
      if (selected != null) return selected
      var fromIp: String? = null
      val ipLocationInfo = ipLocationInfo
      if (ipLocationInfo != null) {
        fromIp = ipLocationInfo.locationId
      }
      if (fromIp != null && LocationInfoCollection.getOrNull(fromIp) == null) {
        val crashReporting = CrashReporting.Companion
        crashReporting.setStringKey("locationIpId", fromIp)
        crashReporting.recordException(IllegalStateException("Info missing for ip location, default location resolved instead"))
        return "2640729"
      }
      return fromIp ?: "2640729"
    }
    return LocationId.normalizeId(id)
  }

  /**
   * Throws an IllegalStateException when the location has no stored info.
   */
  fun resolveCityId(locationId: String): String {
    val result = this.resolveCityIdOrNull(locationId)
    checkNotNull(result)
    return result
  }

  /**
   * Resolves the alias first, then asks the stored info for its city id. Unknown locations give
   * null.
   */
  fun resolveCityIdOrNull(id: String?): String? {
    assertThread()
    if (id == null) return null
    val info = LocationInfoCollection.getOrNull(this.resolveId(id))
    return info?.resolveCityId()
  }

  /**
   * Selecting the current id again does nothing. Unless selectOnly is true, the location is also
   * pushed into the recents, and a resolved id without the "gn:" prefix throws. Note that the
   * unresolved id is what gets stored in the recents.
   */
  fun selectLocation(id: String, selectOnly: Boolean) {
    assertThread()
    Log2.tagged(LOG_TAG, "selectLocation: id=$id, sr=$selectOnly")
    if (selectedId == id) return
    val resolvedId = this.resolveId(id)
    if (resolvedId != null && !selectOnly) {
      check(resolvedId.startsWith("gn:")) { "gn missing, id=$resolvedId" }
      // In release builds "#home" is recorded here and again in addRecentAndPurgeOld, which then
      // skips adding it; the selection still proceeds.
      if ("#home" == id) {
        val e = IllegalStateException("Home location not allowed in recents")
        if (DebugFlags.isDebug) {
          throw e
        } else {
          CrashReporting.recordException(e)
        }
      }
      LocationInfoCollection.getOrNull(resolvedId)
      addRecentAndPurgeOld(id)
    }
    selectedId = id
    if (isStarted) requestDelta().setSelection(true)
  }

  fun selectLocation(id: String) {
    assertThread()
    this.selectLocation(id, false)
  }

  /**
   * "#home" and ids missing from the recents throw, and so does setting the flag it already has.
   * After the flag flips, the entry is reinserted right after the last remaining favorite. A newly
   * favorited entry becomes the last favorite, and an un-favorited one becomes the first
   * non-favorite.
   */
  fun setFavorite(locationId: String, isFavorite: Boolean) {
    assertThread()
    Log2.tagged(LOG_TAG, "setFavorite: $locationId, $isFavorite")
    if ("#home" == locationId) {
      throw RuntimeException("Home location not allowed in favorites")
    }
    val id = this.resolveId(locationId) ?: error("Required value was null.")
    check(id.startsWith("gn:")) { "gn missing, id=$locationId" }
    if (id == "") {
      CrashReporting.recordException(IllegalStateException("locationId can't be null or empty"))
    }
    if (!this.recentLocationMap.containsKey(id)) {
      throw RuntimeException("unknown location id: $id")
    }
    val recent = this.recentLocationMap[id] ?: error("Required value was null.")
    check(recent.isFavorite != isFavorite) { "Location is already in state isFavorite=$isFavorite" }
    recent.isFavorite = isFavorite
    this.recentLocations.remove(id)

    var lastFavoriteIndex = -1
    val it = recentLocations.listIterator(recentLocations.size)
    while (it.hasPrevious()) {
      val recentId = it.previous()
      val recentLocation = recentLocationMap[recentId]
      if (recentLocation?.isFavorite ?: false) {
        lastFavoriteIndex = it.nextIndex()
        break
      }
    }

    val index = if (lastFavoriteIndex >= 0) lastFavoriteIndex + 1 else 0
    val contains = recentLocations.contains(locationId)
    check(!DebugFlags.isDebug || !contains) { "Duplicate location $locationId" }
    if (!contains) {
      recentLocations.add(index, id)
    }
    if (isStarted) {
      requestDelta().setSelection(true)
    }
  }

  /**
   * The index must be valid for the list, otherwise removeAt throws.
   */
  fun removeRecent(index: Int) {
    assertThread()
    val id = this.recentLocations.removeAt(index)
    this.recentLocationMap.remove(id)
    if (isStarted) {
      requestDelta().setRecents(true)
    }
  }

  /**
   * Points the geo info at a fixed default location and its stored coordinates and turns
   * geo-location off. It then clears the fixed home, so "#home" falls back to IP or the default,
   * selects home and applies.
   */
  fun resetHomeToDefault() {
    val locationId = LocationId.normalizeId("2640729")
    this.geoLocationInfo.locationId = locationId
    val position = LocationInfoCollection.get(locationId).serverInfo.earthPosition
    this.geoLocationInfo.setCoordinates(position.latitude.toDouble(), position.longitude.toDouble())
    this.geoLocationInfo.apply()
    this.isGeoLocationOn = false
    this.setFixedHomeId(null)
    this.selectLocation("#home", true)
    apply()
  }

  /**
   * Requires an idle validate action, the controller thread and a started manager. Every call also
   * schedules a repository write, even when the delta already exists.
   */
  fun requestDelta(): LocationManagerDelta {
    validateAction.assertIdle()
    assertThread()
    check(isStarted)
    if (delta == null) {
      delta = LocationManagerDelta()
    }
    repository.scheduleWriteJson()
    return delta!!
  }

  /**
   * Permission changes can change whether geo-location is enabled, so watching is updated first.
   * When started, everything is marked changed and applied.
   */
  fun onLocationPermissionChange() {
    updateGeoLocationWatching()
    if (isStarted) {
      requestDelta().setAll(true)
      apply()
    }
  }

  /**
   * Tries the user's selected provider, then WeatherManager's configured provider, then the
   * location's server provider, then, for USA forecasts, the USA provider, and finally
   * WeatherManager's default. A forecast from "nws" outside the USA becomes "yrno".
   */
  fun resolveProviderId(id: String?, requestId: String): String? {
    assertThread()
    val resolvedId = this.resolveId(id) ?: error("Required value was null.")
    val info = LocationInfoCollection.getOrNull(resolvedId)
    var result = this.findSelectedProviderId(id, requestId)
    if (result == null) {
      result = WeatherManager.getProviderId(requestId)
    }
    if (result == null) {
      result = info?.serverInfo?.getProviderId(requestId)
    }
    val isUsa = info != null && info.isUsa
    if (result == null && requestId == "forecast") {
      if (isUsa) {
        result = WeatherManager.usaForecastProviderId
      }
    }
    if (result == null) {
      result = WeatherManager.resolveProviderId(requestId)
    }
    if (requestId == "forecast" && result == "nws" && !isUsa) {
      return "yrno"
    }
    return result
  }

  /**
   * isStarted is set first so that requestDelta succeeds during default-location loading on the
   * first launch. onStart is dispatched last, after the geo watching and the timer are running.
   */
  fun start() {
    isStarted = true
    assertThread()
    geoLocationMonitor.start()
    if (repository.isFirstLaunch) {
      addDefaultLocations()
    }
    updateGeoLocationWatching()
    liveTimer.start()
    onStart.dispatch(null)
  }

  /**
   * Per-id entry in recentLocationMap. Its favorite flag decides ordering and exemption from
   * purging.
   */
  class RecentLocation {

    var isFavorite: Boolean = false

    constructor(isFavorite: Boolean) {
      this.isFavorite = isFavorite
    }

    constructor()
  }
}
