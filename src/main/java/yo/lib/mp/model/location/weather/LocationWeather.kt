/*
 * Combines a location's current and forecast weather into one model. It relays their change events
 * as a single batched delta and groups their load tasks under one composite task. The child change
 * listeners set flags on a lazily created LocationWeatherDelta and then call apply, which
 * dispatches the delta on onChange and clears it. handleWeatherLoadTaskLaunch collects child task
 * launches into weatherTask, which is started once and announced through onNewTask. Most entry
 * points first check that they run on the expected thread.
 */
package yo.lib.mp.model.location.weather

import app.core.Clock
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NewTaskWrapper
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class LocationWeather(location: Location) {
    private val location: Location
    /**
     * Dispatches a DeltaEvent carrying a LocationWeatherDelta whenever apply finds pending
     * changes.
     */
    var onChange = EventDispatcher()

    /**
     * Dispatches a NewTaskWrapper around weatherTask when that composite task starts.
     */
    var onNewTask = EventDispatcher()

    val onMainAlertReportChange = EventDispatcher()

    @JvmField
    var current: CurrentWeather

    @JvmField
    var forecast: ForecastWeather
    private val onCurrentTaskLaunch: ObjectEventListener<Event>
    private val onCurrentChange: ObjectEventListener<Event>
    private val onForecastTaskLaunch: ObjectEventListener<Event>
    private val onForecastChange: ObjectEventListener<Event>
    /**
     * Pending change flags, where null means nothing to report; requestDelta creates it and apply
     * clears it.
     */
    private var delta: LocationWeatherDelta? = null

    /**
     * Composite of the in-flight current and forecast load tasks; it is reset to null when it
     * finishes, so the next launch builds a new one.
     */
    var weatherTask: CompositeTask? = null

    /**
     * Watcher composite that gathers the cache-load tasks passed to cacheLoadStart.
     */
    val weatherCacheLoadWatcher: CompositeTask

    var mainAlertReport: WeatherAlertReport? = null
        set(value) {
            // An equal report is ignored, so listeners only hear real changes, including a change
            // to null.
            if (field == value) return
            field = value
            onMainAlertReportChange.dispatchEvent(value)
        }

    init {
        this.location = location
        current = CurrentWeather(location)
        forecast = ForecastWeather(location)
        onCurrentTaskLaunch = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                handleWeatherLoadTaskLaunch((value as NewTaskWrapper).task)
            }
        }
        onCurrentChange = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                requestDelta().current = true
                apply()
            }
        }
        onForecastTaskLaunch = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                handleWeatherLoadTaskLaunch((value as NewTaskWrapper).task)
            }
        }
        onForecastChange = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                requestDelta().forecast = true
                apply()
            }
        }
        // These subscriptions forward each child's task launches and changes; dispose removes the
        // same listener objects.
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)
        val watcher = CompositeTask()
        weatherCacheLoadWatcher = watcher
        watcher.name = "cacheLoadWatcher"
        watcher.isWatcher = true
    }

    fun apply() {
        location.threadController.checkThread()
        val delta = delta ?: return
        val deltaEvent = DeltaEvent(Event.changeType(), delta)
        // Cleared before dispatching, so a change requested by a listener during dispatch starts a
        // new delta instead of being wiped afterwards.
        this.delta = null
        onChange.dispatchEvent(deltaEvent)
    }

    fun cacheLoadStart(task: Task) {
        Clock.get().checkThread()
        weatherCacheLoadWatcher.add(task)
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()
        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()
        // Cancellation is deferred to a later Clock callback and is skipped if there is no task or
        // it is no longer running.
        Clock.get().invokeLater {
            val t = weatherTask ?: return@invokeLater
            if (!t.isRunning) return@invokeLater
            t.cancel()
        }
    }

    /**
     * Sees when current or forecast weather request starts
     */
    fun handleWeatherLoadTaskLaunch(loadTask: Task) {
        Clock.get().checkThread()
        val task = weatherTask ?: run{
            val newTask = CompositeTask()
            newTask.label = "Location Weather load"
            newTask.name = newTask.label
            weatherTask = newTask
            newTask
        }
        // If the existing composite has already finished, the new load task is not added to
        // anything.
        if (task.isFinished) {
            return
        }
        task.add(loadTask, true, null)
        // Only the first launch of a batch attaches listeners and starts the task; later loads
        // join the running composite.
        if (task.isRunning) {
            return
        }
        val onStart: Function1<TaskEvent, Unit> = { e: TaskEvent ->
            onNewTask.dispatchEvent(NewTaskWrapper(task))
        }
        // On finish, both listeners are detached and weatherTask is cleared, so the next launch
        // creates a fresh composite.
        val onFinish = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                task.onStartSignal.remove(onStart)
                task.onFinishSignal.remove(this)
                weatherTask = null
            }
        }
        task.onStartSignal.add(onStart)
        task.onFinishSignal.add(onFinish)
        task.start()
    }

    /**
     * Passes the same arguments to current and then to forecast; -1 is the default
     * requestedWeatherTime.
     */
    fun loadWeather(force: Boolean, requestedWeatherTime: Long = -1L, silent: Boolean = false) {
        Clock.get().checkThread()
        current.loadWeather(force, requestedWeatherTime, silent)
        forecast.loadWeather(force, requestedWeatherTime, silent)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        Clock.get().checkThread()
        // Both children are notified when everything changed or when the landscape did not change;
        // a landscape-only delta (all false, landscape true) is ignored.
        if ((delta.all) || !delta.landscape) {
            current.locationChange()
            forecast.locationChange()
        }
    }

    /**
     * Notifies current and forecast weather that the location is selected.
     */
    fun locationSelected() {
        Clock.get().checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    fun mainAlertReportReady(report: WeatherAlertReport?) {
        mainAlertReport = report
    }

    /**
     * Lazily creates the pending delta; callers set flags on it and then call apply to publish it.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        if (delta == null) {
            delta = LocationWeatherDelta()
        }
        return delta!!
    }
}
