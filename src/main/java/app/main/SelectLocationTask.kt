/*
 * Composite task that switches the shown location and, when needed, the landscape. doStart hides
 * landscapeNest, and doInit queues a deferred step on the Clock. That step resolves the ids and
 * either goes on at once or first downloads the location info. onLocationInfoKnown adds a weather
 * load and selects the location. When the deferred step finishes, taskFinishCallback applies the
 * moment model and adds a LandscapeTask if the landscape changes. doFinish shows the nest again
 * and installs the loaded landscape unless the task was cancelled or failed.
 */
package app.main

import app.core.Clock
import rs.lib.mp.task.Task2
import landscape2.LandscapeFactory
import landscape2.LandscapeTask
import landscape2.LandscapeView2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask

class SelectLocationTask(private val location: Location, private val landscapeNest: LandscapeView2, val locationId: String) : CompositeTask() {
    var preferredLandscapeId: String? = null
    /**
     * Set in the deferred step and overwritten in onLocationInfoKnown, where preferredLandscapeId
     * takes priority. taskFinishCallback reads it, so it must be assigned before the deferred task
     * finishes.
     */
    private lateinit var resolvedLandscapeId: String
    /**
     * The LandscapeTask added for a changed landscape; doFinish installs the landscape it loaded.
     */
    private var landscape: LandscapeTask? = null
    /**
     * Held only while the info download runs, so that a cancel can stop it.
     */
    private var infoDownloadTask: LocationInfoDownloadTask? = null

    init {
        userCanCancel = true
        name = "SelectLocationTask, locationId=$locationId"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On cancel the nest stays hidden. A still-running download is cancelled on a later Clock
        // post, and the field is checked again there because the finish listener may have cleared
        // it in the meantime.
        if (isCancelled) {
            if (infoDownloadTask != null) {
                Clock.get().post {
                    val task = infoDownloadTask
                    if (task != null && task.isRunning) {
                        task.cancel()
                    }
                }
            }
            return
        }
        landscapeNest.isVisible = true
        // After an error the nest is shown again but keeps its current landscape.
        if (error != null) return

        landscape?.let { landscapeNest.setLandscape(it.landscape) }
    }

    override fun doInit() {
        super.doInit()
        val task = DeferredTask(Clock.get(), object : Runnable {
            override fun run() {
                val model = YoModel
                // Throws if the location manager cannot resolve locationId.
                val resolvedLocationId = checkNotNull(model.locationManager.resolveId(locationId))

                resolvedLandscapeId = model.landscapeManager.resolveLandscapeIdForLocationId(locationId)

                val locationInfo = LocationInfoCollection.getOrNull(resolvedLocationId)
                if (locationInfo != null) {
                    onLocationInfoKnown()
                    return
                }
                val r = ServerLocationInfoRequest(resolvedLocationId)
                r.clientItem = "SelectLocationTask"
                val locationInfoDownloadTask = LocationInfoDownloadTask(r)
                locationInfoDownloadTask.name = "LocationInfoDownloadTask from SelectLocationTask"
                locationInfoDownloadTask.onFinishSignal.addListener(downloadFinishListener)
                add(locationInfoDownloadTask, true)
                infoDownloadTask = locationInfoDownloadTask
            }
        })
        task.onFinishCallback = taskFinishCallback
        add(task)
    }

    override fun doStart() {
        landscapeNest.isVisible = false
        super.doStart()
    }

    private val downloadFinishListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            onDownloadFinished(o as TaskEvent)
        }

        fun onDownloadFinished(value: TaskEvent) {
            val task = value.task
            task.onFinishSignal.removeListener(this)
            infoDownloadTask = null
            // A failed download ends the chain here, so no weather load or location selection
            // happens.
            if (!task.isSuccess) {
                return
            }
            onLocationInfoKnown()
        }
    }

    private fun onLocationInfoKnown() {
        Clock.get().flush()
        val model = YoModel
        val weatherLoadRequest = model.locationManager.createWeatherRequest(locationId, "current")
        weatherLoadRequest.clientItem = "selectLocationTask"
        val weatherLoadTask = WeatherLoadTask(weatherLoadRequest)
        weatherLoadTask.name = weatherLoadTask.name + " from onLocationInfoKnown.SelectLocationTask"
        weatherLoadTask.setTimeoutMs(2000)
        weatherLoadTask.userCanRetryAfterError = false
        add(weatherLoadTask, true)

        val landscapeManager = model.landscapeManager
        // Example: with preferredLandscapeId null, the id is resolved again from locationId.
        resolvedLandscapeId = preferredLandscapeId ?: landscapeManager.resolveLandscapeIdForLocationId(locationId)
        // A native landscape without a registered builder falls back to the default one
        if (NativeLandscapeIds.isNative(resolvedLandscapeId)) {
            val classRegistry = landscapeNest.context.builderRegistry
            val builder = classRegistry.getBuilder(resolvedLandscapeId)
            if (builder == null) {
                resolvedLandscapeId = landscapeManager.getDefaultLandscapeId()
            }
        }
        location.select(locationId)
    }

    private val taskFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A failed deferred step leaves landscape null and applies nothing.
            if (!event.task.isSuccess) {
                return
            }
            landscape = null
            val landscapeId = landscapeNest.landscape.info!!.id

            // The nest is refreshed before the moment model is applied. A new LandscapeTask is
            // created only when resolvedLandscapeId differs from the id of the landscape now
            // shown.
            if (resolvedLandscapeId != landscapeId) {
                landscapeNest.refreshLandscape()
            }
            val momentModel = landscapeNest.context.momentModel
            momentModel.location.apply()
            momentModel.apply()
            if (resolvedLandscapeId == landscapeId) {
                return
            }
            val context = landscapeNest.context
            val landscapeTask = LandscapeFactory.create(context, resolvedLandscapeId)
            landscapeTask.let {
                add(it, true)
                landscape = it
            }
        }

    }

}
