/*
 * Downloads a location's server description as JSON and merges it into LocationInfoCollection,
 * loading the location's city too when needed. doInit adds the primary JsonDownloadTask as a
 * child. When that task finishes, the "l" node is kept and the "city" and "e_city_digest" fields
 * decide whether a city request follows. onDownloadFinish then updates or creates the location
 * info, links the city, moves the landscape choice and marks changed landscape items. Last, it
 * applies both the info and the collection.
 */
package yo.lib.mp.model.location

import app.core.Clock
import app.core.Log2
import app.telemetry.CrashReporting
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import text.CharClass
import app.download.UriUtils
import yo.lib.mp.model.server.YoServer

class LocationInfoDownloadTask(
    val request: ServerLocationInfoRequest,
) : CompositeTask() {
    /**
     * Set only in onDownloadFinish, so it stays null when a download fails, is cancelled, or
     * returns no id.
     */
    var info: LocationInfo? = null
        private set
    private var primaryTask: JsonDownloadTask? = null

    /**
     * Copied onto each child download task.
     */
    @JvmField
    var manual = false

    @JvmField
    var altitude: Double = Double.NaN

    @JvmField
    var accuracy: Float = Float.NaN

    private var cityTask: JsonDownloadTask? = null
    /**
     * Stored before any city request starts, because onDownloadFinish may run later from the city
     * task's callback and needs it.
     */
    private var primaryLocationNode: JsonObject? = null
    /**
     * Read only by the diagnostic message in onDownloadFinish.
     */
    private var onPrimaryTaskFinishCalled = false

    private val onPrimaryTaskFinish: Task2.OnFinishCallback =
        object : Task2.OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                val task = e.task as JsonDownloadTask
                onPrimaryTaskFinishCalled = true
                if (!task.isSuccess) return
                // A null body on success is only reported; it then fails the json !is JsonObject
                // test below, and the task ends with a translated "Error".
                if (task.json == null) {
                    CrashReporting.setBoolKey("task.isCancelled()", task.isCancelled)
                    CrashReporting.setStringKey("task.getUri()", task.url)
                    CrashReporting.recordException(IllegalStateException("task.getJson() is null, though task is success"))
                }
                val json = task.json
                if (json !is JsonObject) {
                    val error = RsError("error", Strings.translate("Error"), "Not a json object")
                    errorFinish(error)
                    return
                }
                val jo = json.jsonObject
                onPrimaryTaskSuccess(task, jo)
            }
        }

    private val onCityTaskFinish: ObjectEventListener<TaskEvent> =
        object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val task = value.task as JsonDownloadTask
                Log2.log("LocationInfoDownloadTask.onCityTaskFinish(), success=" + task.isSuccess + ", json...\n" + task.json)
                // A cancelled city download cancels this whole task, unless it is already
                // cancelled.
                if (task.isCancelled) {
                    if (!isCancelled) {
                        cancel()
                    }
                    return
                }
                // A failed city download leaves the location info untouched and never reaches
                // onDownloadFinish.
                if (!task.isSuccess) return
                val json = task.json
                val jo = if (json != null) {
                    json.jsonObject
                } else {
                    null
                }
                onCityTaskSuccess(jo)
            }
        }

    init {
        // Must be built on the Clock controller thread, the same thread LocationInfoCollection can
        // assert.
        Clock.threadController().assertThread()
        name = "LocationInfoDownloadTask"
        label = "Loading location details..."
    }

    /**
     * Items are matched with indexOf, that is, by equals. Unmatched fresh items are marked isNew,
     * and matched ones are marked for reload only when their version grew. Both kinds are added to
     * the delta. Example: cached version 3 and fresh version 4 give isReloadRequired true; 4 and 4
     * give false and no delta entry. Nothing is checked when either array is null, as for a newly
     * created info.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, landscapeItems: Array<ServerLocationInfo.LandscapeItem>?) {
        val freshLandscapeItems = info.serverInfo.landscapeItems
        if (freshLandscapeItems == null || landscapeItems == null) {
            return
        }
        val delta = info.requestDelta()
        val cachedItems = listOf(*landscapeItems)
        for (freshItem in freshLandscapeItems) {
            val index = cachedItems.indexOf(freshItem)
            if (index == -1) {
                freshItem.isNew = true
                delta.landscapeItems.add(freshItem)
                Log2.log("LocationInfoDownloadTask.checkLandscapeUpdates(), new landscape found ${freshItem.shortId}")
                continue
            }
            // The index from cachedItems is valid here because that list was built from this array
            // in the same order.
            val cachedItem = landscapeItems[index]
            freshItem.isReloadRequired = false
            if (cachedItem.version < freshItem.version) {
                freshItem.isReloadRequired = true
                delta.landscapeItems.add(freshItem)
            }
        }
    }

    private fun loadCityInfo(cityId: String) {
        val request = ServerLocationInfoRequest(cityId)
        // The city request copies background, force-update and clientItem from the primary
        // request; a missing clientItem is reported, but the request is still sent.
        request.isBackground = this.request.isBackground
        request.isForceUpdate = this.request.isForceUpdate
        if (this.request.clientItem == null) {
            CrashReporting.recordException(IllegalStateException("myRequest.clientItem missing"))
        }
        request.clientItem = this.request.clientItem
        request.isBackground = this.request.isBackground
        val url = createUrlRequest(request)
        val task = JsonDownloadTask(url)
        task.manual = manual
        task.userCanRetryAfterError = this.userCanRetryAfterError
        // A one-shot listener, since this child task finishes once.
        task.onFinishSignal.addOnceListener(onCityTaskFinish)
        add(task)
        cityTask = task
    }

    private fun onCityTaskSuccess(json: JsonObject?) {
        val jo = json
        val node = JsonUtils.getObject(jo, "l")
        // error throws IllegalStateException with the city URL and body in the message.
        if (node == null) {
            val task = this.cityTask
            error(
                ("\n" +
                        "     locationNode is null, myCityTask.url=${task?.url}, json...\n" +
                        "     $jo\n" +
                        "     ").trimIndent()
            )
        }

        // A known city is refreshed in place and marked fully changed; an unknown one is created
        // and put.
        var info = LocationInfoCollection.getOrNull(LocationId.normalizeIdOrNull(JsonUtils.getString(node, "id")))
        if (info != null) {
            info.serverInfo.readServerNode(node)
            info.requestDelta().all = true
        } else {
            val serverInfo = ServerLocationInfo(node)
            info = LocationInfo(serverInfo)
            LocationInfoCollection.put(info)
        }
        onDownloadFinish(info)
    }

    private fun onDownloadFinish(cityInfo: LocationInfo?) {
        // Throws unless onPrimaryTaskSuccess has stored the primary node.
        val locationNode = checkNotNull(primaryLocationNode) { "primaryLocationNode is null, request=${request}, onPrimaryTaskFinishCalled=${onPrimaryTaskFinishCalled}, primaryTask.isSuccess()=${primaryTask?.isSuccess}" }

        // Without an id, the problem is reported and the method returns without setting info or
        // applying anything.
        val id = LocationId.normalizeIdOrNull(JsonUtils.getString(locationNode, "id")) ?: run {
            CrashReporting.setStringKey("request", request.toString())
            CrashReporting.setStringKey("node", JsonUtils.toJsonString(primaryLocationNode))
            CrashReporting.recordException(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null"))
            return
        }

        var info = LocationInfoCollection.getOrNull(id)
        var oldLandscapeItems: Array<ServerLocationInfo.LandscapeItem>? = null
        if (info != null) {
            // Read before readServerNode so checkLandscapeUpdates compares against the previous
            // items.
            oldLandscapeItems = info.serverInfo.landscapeItems
            info.serverInfo.readServerNode(locationNode)
            info.requestDelta().server = true
        } else {
            val serverInfo = ServerLocationInfo(locationNode)
            info = LocationInfo(serverInfo)
            LocationInfoCollection.put(info)
        }
        info.cityInfo = cityInfo
        this.info = info
        if (cityInfo != null) {
            val landscapeId = info.getLandscapeId()
            // Example: a location with landscape "X" whose city has none hands "X" to the city and
            // clears its own; a city that already has one is left alone.
            if (landscapeId != null && cityInfo.getLandscapeId() == null) {
                // Move the landscape selection from the location to its city
                cityInfo.setLandscapeId(landscapeId)
                info.setLandscapeId(null)
            }
        }
        checkLandscapeUpdates(info, oldLandscapeItems)
        info.apply()
        // The collection is applied right away rather than waiting for validateAction.
        LocationInfoCollection.apply()
    }

    private fun onPrimaryTaskSuccess(task: JsonDownloadTask, json: JsonObject?) {
        // error throws IllegalStateException when no body was passed.
        var baseJson = json ?: error("json is null")
        val locationNode = JsonUtils.getObject(baseJson, "l")
        val id = LocationId.normalizeIdOrNull(JsonUtils.getString(locationNode, "id"))
        if (id == null) {
            CrashReporting.setStringKey("url", task.url)
            error(
                ("\n" +
                        "    id is null\n" +
                        "    locationNode...\n" +
                        "    ${JsonUtils.toJsonString(locationNode)}, json...\n" +
                        "    $baseJson\n" +
                        "    ").trimIndent()
            )
        }

        primaryLocationNode = locationNode
        val cityId = JsonUtils.getString(locationNode, "city")
        val cityDigest = JsonUtils.getString(locationNode, "e_city_digest")
        // A null cityId also yields null here.
        val cityInfo = LocationInfoCollection.getOrNull(cityId)
        // No city finishes at once without one. An unknown city starts a city request and returns,
        // so the city callback finishes. A known city with a digest is reloaded only when the
        // digest differs, and finishing still proceeds with the cached city. A known city without
        // a digest is reported and used as is.
        if (cityId == null) {
            // The location has no city to load
        } else if (cityInfo == null) {
            loadCityInfo(cityId)
            return
        } else if (cityDigest != null) {
            if (cityInfo.serverInfo.digest != cityDigest) {
                loadCityInfo(cityId)
            }
        } else {
            CrashReporting.setStringKey("request", request.toString())
            CrashReporting.recordException(IllegalStateException("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"))
        }

        onDownloadFinish(cityInfo)
    }

    override fun doInit() {
        val url = createUrlRequest(request)
        val task = JsonDownloadTask(url)
        task.manual = manual
        task.userCanRetryAfterError = this.userCanRetryAfterError
        // The primary task reports through onFinishCallback, while the city task uses
        // onFinishSignal.
        task.onFinishCallback = this.onPrimaryTaskFinish
        add(task)
        primaryTask = task
    }

    companion object {
        /**
         * An id takes precedence over coordinates. Example: id "123" with no background or force
         * flags gives the base URL, "&id=123&output=json&format=2" and the client id postfix, with
         * "&detail=full" first when the server version is below 2.
         */
        private fun createUrlRequest(request: ServerLocationInfoRequest): String {
            val builder = YoServer.formatBaseUrlForWorldRequest()
            if (YoServer.version < 2) {
                builder.append("&detail=full")
            }

            val id = request.id
            if (id != null) {
                val encodedId: String = UriUtils.encodeUri(id)
                builder.append("&id=")
                builder.append(encodedId)
            } else if (request.haveCoordinates()) {
                builder.append(
                    "&lat=${LocationManager.formatLatitudeOrNull(request.latitude.toDouble())}" +
                        "&lon=${LocationManager.formatLongitudeOrNull(request.longitude.toDouble())}"
                )
            } else {
                Log2.warn("poor ServerLocationInfoRequest")
            }

            if (request.isBackground) {
                builder.append("&background")
            }

            if (request.isForceUpdate) {
                // A fresh unique value per request gives every forced update a distinct URL.
                val variantPart: String = CharClass.uniqueString()
                builder.append("&no_cache=").append(variantPart)
            }

            val clientItem = request.clientItem
            if (clientItem != null) {
                builder.append("&citem=" + clientItem)
            }

            builder
                .append("&output=json&format=2")
                .append(YoServer.formatClientIdPostfix())

            return builder.toString()
        }
    }
}
