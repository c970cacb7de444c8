/*
 * Keeps a moment and its weather, astro and day parts in step with one location, and batches their
 * changes into one change event. Callers and the location listener mark what changed through
 * requestDelta, which also invalidates a controlled call to validate. Validate applies the
 * weather, astro and day parts in that order, clears the pending delta and dispatches it on
 * onChange. Enabling subscribes to location changes and requests a full update, and disabling
 * unsubscribes. requestDelta asserts the location's thread, and validate logs an error when it
 * runs off the thread captured at construction.
 */
package yo.lib.mp.model.location.moment

import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.task.WeatherCacheWaitTask
import rs.lib.mp.thread.ControlledFunction
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather

class MomentModel(location: Location, val name: String) {
    var isEnabled: Boolean = false
        private set
    @JvmField
    var location: Location = location

    @JvmField
    val moment: Moment
    @JvmField
    val momentController: MomentController
    @JvmField
    val weather: MomentWeather
    @JvmField
    val weatherController: MomentWeatherController

    @JvmField
    val astro: MomentAstro
    @JvmField
    val day: MomentDay
    @JvmField
    var onChange: EventDispatcher = EventDispatcher()
    private var currentEvent: DataEvent? = null
    /**
     * Changes collected since the last validate; null means none are pending.
     */
    private var delta: MomentModelDelta? = null
    private var mainWeatherCacheWaitTask: WeatherCacheWaitTask? = null

    private var validateAction: ControlledFunction

    /**
     * The thread this instance should support to avoid threading conflicts
     */
    private val threadController: ThreadController

    /**
     * Taken from the shared counter at construction and used only in labels and log text.
     */
    private var uin: Long = 0

    /**
     * Respond to location change
     */
    private val onLocationChange: ObjectEventListener<DataEvent> = object : ObjectEventListener<DataEvent> {
        override fun onEvent(e: DataEvent) {
            val d = e.data as LocationDelta
            if (d.all || d.info) {
                // Returning here also skips the weather check below, so a delta with weather set
                // but no loaded info requests nothing.
                if (this@MomentModel.location.info == null) {
                    // skip not loaded info
                    return
                }
                moment.setDeviceTimeZone(this@MomentModel.location.isDeviceTimeZone)
                moment.timeZone = this@MomentModel.location.timeZone
                moment.dispatchChange()
                // Keeps the triggering location delta on the pending delta so onChange listeners
                // can see what changed in the location.
                requestDelta().location = d
            }
            if (d.weather != null) {
                requestDelta().all = true
            }
        }
    }

    init {
        ourCounter += 1
        uin = ourCounter
        moment = Moment()
        momentController = MomentController(moment)
        weather = MomentWeather()
        weatherController = MomentWeatherController(this, weather)
        astro = MomentAstro(this)
        day = MomentDay(this)
        // requestDelta invalidates this wrapper and apply calls it asynchronously; the label
        // carries name and uin to tell instances apart.
        validateAction = ControlledFunction(::validate, "MomentModel.validate(), name=${name}, uin=${uin}")
        // Captured before setEnabled runs, so validate compares against the thread that built the
        // model.
        this.threadController = Clock.current()
        // isEnabled starts false, so this call always proceeds: it subscribes and requests a full
        // delta, leaving a new model already invalidated.
        setEnabled(true)
    }

    /**
     * Must run on the main thread with no wait task pending, otherwise it throws; apply and then
     * callback run once the location's weather cache has loaded.
     */
    private fun afterCacheLoading(callback: () -> Unit) {
        val threadController = Clock.mainThreadController()
        threadController.assertThread()
        if (this.mainWeatherCacheWaitTask != null) throw IllegalStateException("mainWeatherCacheWaitTask is NOT null unexpectedly")
        val task = WeatherCacheWaitTask(this@MomentModel.location.weather.weatherCacheLoadWatcher)
        task.setOnFinishCallbackFun {
            // dispose cancels the task and clears the field itself, so a cancelled task skips
            // apply and callback.
            if (it.getTask().isCancelled) return@setOnFinishCallbackFun
            apply()
            callback()
            mainWeatherCacheWaitTask = null
        }
        this.mainWeatherCacheWaitTask = task
        task.start()
    }


    /**
     * Validates the moment model and dispatches the pending delta.
     */
    private fun validate() {
        // A mismatch is only logged; validation still goes on.
        if (threadController != Clock.currentThreadController()) {
            Log2.error("Thread mismatch")
        }
        // The parts are applied even when no delta is pending; only the dispatch is skipped then.
        weatherController.apply()
        astro.apply()
        day.apply()
        val delta = delta
        if (delta == null) {
            Log2.error("MomentModel.validate(), delta is null, uin=" + this.uin)
            return
        }
        val e: DataEvent = DeltaEvent(Event.Companion.changeType(), delta)
        currentEvent = e
        // Cleared before dispatch, so a listener that calls requestDelta starts a new delta
        // instead of changing the one being dispatched.
        this.delta = null
        onChange.dispatch(e)
    }

    fun apply() {
        validateAction.callAsync()
    }

    fun dispose() {
        mainWeatherCacheWaitTask?.cancel()
        mainWeatherCacheWaitTask = null
        // Listeners are removed before the remaining steps, so nothing outside is notified during
        // teardown.
        onChange.removeAll()
        setEnabled(false)
        validateAction.schedule()
        validateAction.dispose()
        momentController.dispose()
        weatherController.dispose()
        weather.dispose()
        astro.dispose()
        day.dispose()
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    val isNight: Boolean
        get() = astro.isNight()

    /**
     * Creates the delta on first request and invalidates validate on every call, so several
     * requests before validation merge into one delta and one event.
     */
    fun requestDelta(): MomentModelDelta {
        location.threadController.assertThread()
        if (delta == null) delta = MomentModelDelta()
        validateAction.invalidate()
        return delta!!
    }

    fun setEnabled(value: Boolean) {
        // A repeated value is ignored, so subscription to the location happens at most once per
        // enable.
        if (isEnabled == value) return
        isEnabled = value
        if (value && location.info != null) {
            moment.setDeviceTimeZone(location.isDeviceTimeZone)
            moment.timeZone = location.timeZone
            moment.dispatchChange()
        }

        weatherController.isEnabled = isEnabled
        astro.isEnabled = isEnabled
        day.isEnabled = isEnabled
        // Disabling unsubscribes but leaves any pending delta in place.
        if (!isEnabled) {
            location.onChange.remove(onLocationChange)
            return
        }
        location.onChange.add(onLocationChange)
        requestDelta().all = true
    }

    override fun toString(): String {
        var s = "Moment...\n"
        s += this.moment.toString()
        s += "\nMomentWeather...\n"
        s += this.weather.toString() + "\n"
        return s
    }

    companion object {
        const val MIN_ICE_TEMPERATURE = -10f
        const val MAX_ICE_TEMPERATURE = (-2).toFloat()
        private var ourCounter: Long = 0
    }
}
