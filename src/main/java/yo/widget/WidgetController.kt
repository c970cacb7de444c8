/*
 * Drives one home-screen widget bound to a location: it starts weather loads, tracks when they
 * finish, and asks a subclass to redraw its RemoteViews. start() subscribes to location,
 * remote-config and screen on/off signals and sets up background auto-update of current weather.
 * dispose() removes those same subscriptions and any pending task listeners before releasing the
 * location holder. refreshWeather() keeps unfinished current and forecast loads in two task slots.
 * Each slot's listener empties its slot and calls onLoadFinish, which redraws only once both slots
 * are empty. Every redraw goes through updateRemoteViews, which first notifies updateSignal and
 * then calls the subclass's updateViews.
 */
package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.RemoteViews

import app.debug.WeatherIntents


import app.android.DeviceUtils
import app.android.PendingIntents

import app.widget.WidgetLocationHolder
import app.widget.WidgetOptions

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2

import i18n.Strings

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DataEvent
import rs.lib.mp.task.TaskEvent

import app.startup.Host

import v4.Logger

import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.WeatherUpdater
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.small.NanoWidgetProvider

import java.util.concurrent.TimeUnit

abstract class WidgetController(context: Context, info: WidgetInfo, logTag: String) {
    @JvmField
    val locationHolder: WidgetLocationHolder
    /**
     * Copied from the info's providerId and sent as "extra_target_id" in the update PendingIntent
     * built by createLaunchPendingIntent.
     */
    private val targetId: Int
    protected val info: WidgetInfo
    var isAutoUpdate = false
    @JvmField
    var disposed = false
    /**
     * Holds the current-weather load while it is unfinished, and null otherwise. onLoadFinish
     * redraws only when this slot and forecastWeatherTask are both null.
     */
    private var currentWeatherTask: WeatherLoadTask? = null
    private var forecastWeatherTask: WeatherLoadTask? = null
    var isStarted = false
        private set
    @JvmField
    protected var refreshing = false
    /**
     * When false, refreshWeather loads only current weather, so onLoadFinish waits on that one
     * task.
     */
    @JvmField
    protected var forecastEnabled = false

    /**
     * Time of the last refresh request
     */
    private var lastRefreshTime: Long = 0
    open var options: WidgetOptions? = null
    var theme: WidgetSettings
    @JvmField
    var context: Context
    private var logTag: String

    /**
     * Runs when the current-weather task finishes. It unsubscribes itself and empties its slot,
     * then lets onLoadFinish check whether the forecast task is still pending.
     */
    private val currentWeatherListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val currentWeatherReloadTask = value.task
            val finished: Boolean = currentWeatherReloadTask.isFinished()
            logDebug(logTag, "onEvent: $value, finished=$finished")
            currentWeatherReloadTask.onFinishSignal.removeListener(this)
            currentWeatherTask = null
            onLoadFinish(false)
        }
    }

    /**
     * Same steps as currentWeatherListener, but for the forecast slot.
     */
    private val forecastWeatherListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val currentWeatherReloadTask = value.task
            val finished: Boolean = currentWeatherReloadTask.isFinished()
            logDebug(logTag, "onEvent: $value, finished=$finished")
            currentWeatherReloadTask.onFinishSignal.removeListener(this)
            forecastWeatherTask = null
            onLoadFinish(false)
        }
    }

    val widgetId: Int
        get() = locationHolder.info.id
    /**
     * In verbose debug mode the full toString() replaces the short tag in size logs.
     */
    val logName: String
        get() = if (DebugFlags.isVerbose) toString() else logTag

    @JvmField
    var updateSignal = EventDispatcher()
    /**
     * When false, updateRemoteViews still dispatches updateSignal but skips reading the options
     * and calling updateViews.
     */
    private var canUpdate = true
    open var isShowControls = true

    fun setCanUpdate(p: Boolean) {
        canUpdate = p
    }

    fun setLogTag(tag: String) {
        logTag = tag
    }

    /**
     * Shares the companion's requestCounter with createUpdatePendingIntent, so each PendingIntent
     * gets a new request code (the first call returns 1001). Distinct codes stop
     * FLAG_UPDATE_CURRENT from overwriting the extras of an earlier PendingIntent.
     */
    fun nextRequestCode(): Int {
        requestCounter = requestCounter + 1
        return requestCounter
    }

    /**
     * Called with f=false by a task listener and with f=true by its own delayed retry. Any
     * still-pending task makes it return without drawing.
     */
    private fun onLoadFinish(f: Boolean) {
        Log2.debug(logTag, "onLoadFinish: f=$f")
        if (currentWeatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        if (forecastWeatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        // Aligns the final redraw to a whole second after the refresh began. For example, a finish
        // 2350 ms after lastRefreshTime gives waitMs=350 and delay=650, so the redraw lands at
        // 3000 ms. A remainder of 20 ms or less redraws at once.
        val waitMs = (System.currentTimeMillis() - lastRefreshTime) % ONE_SECOND_MILLIS
        if (!f && waitMs > 20) {
            val delay = ONE_SECOND_MILLIS - waitMs
            logDebug(logTag, "onLoadFinish: delaying because of animation %d", delay)
            // Re-enters with f=true, so the second pass skips the alignment check and draws.
            Clock.getInstance().postDelayed({ onLoadFinish(true) }, delay)
            return
        }
        Log2.debug(logTag, "onLoadFinish: all tasks finished")
        // Cleared before the redraw so updateViews sees the idle state and
        // createRefreshPendingIntent returns an intent again.
        refreshing = false
        updateRemoteViews()
    }

    private fun updateRemoteViews() {
        // Dispatched before the canUpdate check, so listeners hear every redraw request even while
        // drawing is switched off.
        updateSignal.dispatch(Event("doUpdateRemoteViews"))
        if (!canUpdate) return
        // Used here only for size logging. If the AppWidgetManager call fails it throws
        // WidgetServiceDeadException, and this happens outside the try below.
        val receivedOptions = WidgetOptions(widgetOptionsBundle)
        if (DebugFlags.logWidgetSizes) {
            if (receivedOptions.sizes != null) {
                for (size in receivedOptions.sizes!!) {
                    logDebug(logName, "updating view: widget size %s", size)
                }
            } else {
                logDebug(logName, "updating view: %s", receivedOptions)
            }
        }
        // A failure in the subclass's drawing is logged, and it is rethrown wrapped only when
        // DebugFlags.isDebug is set.
        try {
            updateViews()
        } catch (e: Exception) {
            Logger.error(e)
            if (DebugFlags.isDebug) throw RuntimeException(e)
        }
    }

    protected fun logDebug(tag: String?, format: String?, vararg args: Any?) {
        if (Logger.isEnabled) {
            Logger.debug(tag, format, *args)
        }
    }

    /**
     * The base version only logs the orientation and the parsed options.
     */
    open fun onOptionsChanged(newOptions: Bundle) {
        val receivedOptions = WidgetOptions(newOptions)
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        Log2.debug(logTag, "onAppWidgetOptionsChanged: isPortrait=$isPortrait, $receivedOptions")
    }

    open fun onNewIntent(intent: Intent?) {}
    /**
     * Does nothing while a refresh is running. Otherwise it records the start time for
     * onLoadFinish's alignment and starts both loads.
     */
    fun refreshWeather() {
        Logger.debug(logTag, "onRefreshWeather: myIsRefreshing=%b", refreshing)
        if (refreshing) return
        lastRefreshTime = System.currentTimeMillis()
        val task: WeatherLoadTask = locationHolder.momentModel.location.weather.current.loadWeather(true, 0, true)!!
        val finished = task.isFinished()
        // This local flag shadows the field and records whether either task is still running. The
        // field is set from it only after both loads have been started.
        var refreshing = false
        if (!finished) {
            refreshing = true
            currentWeatherTask = task
            // A task that is already finished gets no listener and its slot stays null, so no
            // onLoadFinish call comes from it.
            task.onFinishSignal.addListener(currentWeatherListener)
        }
        Log2.debug(logTag, "onRefreshWeather: currentWeatherReloadTask=$task, finished=$finished")
        if (forecastEnabled) {
            val forecastTask: WeatherLoadTask = locationHolder.momentModel.location.weather.forecast.loadWeather(true, 0, true)
            val finished1 = forecastTask.isFinished()
            if (!finished1) {
                refreshing = true
                forecastWeatherTask = forecastTask
                forecastTask.onFinishSignal.addListener(forecastWeatherListener)
            }
            Log2.debug(logTag, "onRefreshWeather: forecastTask=$forecastTask, finished=$finished1")
        }
        this.refreshing = refreshing
        Log2.debug(logTag, "onRefreshWeather: show refreshing=$refreshing")
        // Redraws at once, showing the refreshing state if a load is pending. If both tasks were
        // already finished, this is the only redraw, because no listener was attached.
        updateRemoteViews()
    }

    /**
     * Selects the holder's location by the info's location id, then redraws unless a refresh is
     * running.
     */
    fun selectLocation() {
        locationHolder.location.select(locationHolder.info.locationId)
        refreshViewsIfIdle()
    }

    /**
     * Must run before dispose has anything to remove. Subclass setup runs last, through onStart.
     */
    fun start() {
        if (Logger.isEnabled) {
            Log2.info("WidgetController.start(), id=$widgetId")
        }
        isStarted = true
        val location = locationHolder.location
        location.onChange.add(locationChangeListener)
        val weather = location.weather
        if (!DebugFlags.weatherUpdatesDisabled) {
            if (DeviceUtils.debugEnabled) {
                Host.model.locationManager.updateWeatherFromCache(locationHolder.info.locationId, "current")
            }
            val currentWeather = weather.current
            val currentWeatherUpdater = currentWeather.autoUpdater
            // Marks the updater as a background updater, gives it the long retry intervals, and
            // lets remote config decide whether auto-update runs.
            currentWeatherUpdater.background = true
            currentWeatherUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS)
            currentWeather.setAutoUpdate(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed())
        }
        YoModel.remoteConfig.onChange.listen(remoteConfigListener)
        Host.screenOnSignal.listen(retryListener)
        Host.screenOffSignal.listen(refreshListener)
        onStart()
    }

    /**
     * Writes the translated label followed by "?" when the pressure has an error or the moment has
     * no weather data.
     */
    protected fun setPressureText(remoteViews: RemoteViews, viewId: Int) {
        val momentWeather = locationHolder.momentModel.weather
        val textParts = momentWeather.pressure
        var text: String = Strings.translate("Pressure") + " "
        text += if (textParts.error != null || !momentWeather.have) "?" else WeatherUtil.formatPressureValue(momentWeather)
        setText(remoteViews, viewId, text)
    }

    /**
     * Skipped during a refresh because onLoadFinish redraws once the loads end.
     */
    fun refreshViewsIfIdle() {
        if (refreshing) return
        updateRemoteViews()
    }

    /**
     * Only the non-device themes override the color. The OR forces full alpha: a textColor of
     * 0x336699 becomes 0xff336699.
     */
    protected fun applyTextColor(remoteViews: RemoteViews, viewId: Int) {
        if (theme.theme != WidgetSettings.WidgetTheme.THEME_DEVICE) {
            remoteViews.setTextColor(viewId, 0xff000000.toInt() or theme.textColor)
        }
    }

    protected fun setText(remoteViews: RemoteViews, viewId: Int, text: String) {
        remoteViews.setTextViewText(viewId, text)
        applyTextColor(remoteViews, viewId)
    }

    protected fun setRefreshClickIntent(remoteViews: RemoteViews) {
        val refreshPendingIntent = createRefreshPendingIntent()
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent)
    }

    /**
     * Returns null while refreshing, so setRefreshClickIntent then passes null for the refresh
     * button.
     */
    protected fun createRefreshPendingIntent(): PendingIntent? {
        if (refreshing) return null
        val refreshIntent = createRefreshIntent()
        return PendingIntents.getBroadcastPendingIntent(context, nextRequestCode(), refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    protected abstract fun onStart()

    protected abstract fun onDispose()

    protected open fun onAfterDelay() {}

    protected open fun onRefreshStarted() {}

    abstract fun createRemoteViews(): RemoteViews?

    protected abstract fun updateViews()

    /**
     * Wraps any failure into WidgetServiceDeadException, including a null options bundle, which
     * fails at the !!.
     */
    protected val widgetOptionsBundle: Bundle
        protected get() {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            try {
                val options = appWidgetManager.getAppWidgetOptions(locationHolder.info.id)
                return options!!
            } catch (e: Exception) {
                throw WidgetServiceDeadException(e)
            }
        }

    /**
     * Builds the update broadcast for this widget through the companion's
     * createUpdatePendingIntent.
     */
    protected fun createLaunchPendingIntent(): PendingIntent {
        val widgetId: Int = locationHolder.info.id
        val locationId = locationHolder.location.id
        return createUpdatePendingIntent(context, widgetId, locationId, targetId)
    }

    protected fun createLaunchIntent(kClass: Class<*>?): Intent {
        return createLaunchIntent(kClass, context, locationHolder.info.id)
    }

    protected fun launchApp(date: String? = null, time: String? = null) {
        val locationId = locationHolder.location.id
        openApp(context, locationId, date, time)
    }

    /**
     * Sets disposed first, then undoes start's subscriptions in the same set, calls the subclass's
     * onDispose, and releases the holder last.
     */
    fun dispose() {
        logDebug(logTag, "dispose: id=" + widgetId)
        disposed = true
        // Listeners come off the pending tasks first, so a late finish cannot reach onLoadFinish
        // and redraw a disposed widget.
        currentWeatherTask?.onFinishSignal?.removeListener(currentWeatherListener)
        currentWeatherTask = null
        forecastWeatherTask?.onFinishSignal?.removeListener(forecastWeatherListener)
        forecastWeatherTask = null
        val location = locationHolder.location
        if (location.onChange.has(locationChangeListener)) {
            location.onChange.remove(locationChangeListener)
        }
        YoModel.remoteConfig.onChange.unlisten(remoteConfigListener)
        Host.screenOnSignal.unlisten(retryListener)
        Host.screenOffSignal.unlisten(refreshListener)
        updateSignal.removeAll()
        onDispose()
        locationHolder.dispose()
    }

    /**
     * Reacts only to a delta whose switched flag is set, and only when weather updates are on and
     * DeviceUtils.debugEnabled is true. In that case it refreshes current weather from cache for
     * the new location.
     */
    private val locationChangeListener: (DataEvent) -> Unit = { event: DataEvent ->
        val delta = event.data as LocationDelta
        if (delta.switched && !DebugFlags.weatherUpdatesDisabled && DeviceUtils.debugEnabled) {
            val location: Location = locationHolder.location
            YoModel.locationManager.updateWeatherFromCache(location.id, "current")
        }
    }

    /**
     * Re-applies the aggressive-background-download setting to current-weather auto-update each
     * time remote config changes.
     */
    private val remoteConfigListener: () -> Unit = {
        val bgEnabled: Boolean = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        locationHolder.location.weather.current.setAutoUpdate(bgEnabled)
    }

    /**
     * Subscribed to the screen-on signal. It resets the download delay to 0. For a provider that
     * is limited in the background, it also loads weather with a 300000 ms (5 minute) argument. It
     * then calls the onRefreshStarted hook.
     */
    private val retryListener: () -> Unit = {
        val currentWeather: CurrentWeather = locationHolder.location.weather.current
        currentWeather.setDownloadDelay(0)
        if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.lastResponseProviderId)) {
            currentWeather.loadWeather(true, 5 * 60 * 1000L, false)
        }
        onRefreshStarted()
    }

    /**
     * Subscribed to the screen-off signal. For a provider that is limited in the background, it
     * sets the download delay from the "limit_background_weather_delay_ms" remote parameter, then
     * calls the onAfterDelay hook.
     */
    private val refreshListener: () -> Unit = {
        val currentWeather: CurrentWeather = locationHolder.location.weather.current
        if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.lastResponseProviderId)) {
            currentWeather.setDownloadDelay(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"))
        }
        onAfterDelay()
    }

    /**
     * Setting the package keeps the broadcast inside this app. The widget id travels under
     * EXTRA_WIDGET_ID.
     */
    private fun createRefreshIntent(): Intent {
        val intent = Intent()
        intent.action = REFRESH_ACTION
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_WIDGET_ID, locationHolder.info.id)
        return intent
    }

    /**
     * Signals that the AppWidgetManager could not return this widget's options.
     */
    class WidgetServiceDeadException(cause: Exception?) : RuntimeException(cause)

    companion object {
        private val ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1)
        @JvmField
        var updatesEnabled = true
        private const val REFRESH_ACTION = "yo.widget.ACTION_REFRESH"

        private const val EXTRA_LOCATION_ID = "locationId"
        private const val EXTRA_DATE = "date"

        private const val EXTRA_WIDGET_ID = "extra_widget_id"

        @JvmStatic
        fun openApp(context: Context, locationId: String?, date: String?, time: String?) {
            val intent: Intent = WeatherIntents.createMainIntent(context)
            intent.action = "open"
            intent.putExtra(EXTRA_LOCATION_ID, locationId)
            intent.putExtra(EXTRA_DATE, date)
            intent.putExtra("time", time)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }

        @JvmStatic
        fun createUpdatePendingIntent(context: Context?, widgetId: Int, locationId: String?, targetId: Int): PendingIntent {
            var intent = Intent(context, NanoWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra(EXTRA_LOCATION_ID, locationId)
            intent.putExtra(EXTRA_DATE, null as String?)
            intent.putExtra("extra_target_id", targetId)
            val requestCode = ++requestCounter
            return PendingIntents.getBroadcastPendingIntent(context!!, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Builds an explicit intent for the given class with new-task flags, carrying the widget
         * id and "extra_new_widget" set to false.
         */
        fun createLaunchIntent(kClass: Class<*>?, context: Context?, widgetId: Int): Intent {
            var intent = Intent(context, kClass)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra("extra_new_widget", false)
            return intent
        }

        /**
         * Shared by all controllers. Each use pre-increments it, so it keeps growing for the life
         * of the process.
         */
        @JvmField
        var requestCounter = 1000
    }

    /**
     * Runs after every property initializer above, including the listener lambdas, which read
     * locationHolder only when they are invoked. The theme is taken from Host.model.widgetStore.
     */
    init {
        this.context = context
        this.logTag = logTag
        if (info.locationId == null) throw IllegalStateException("locationId is null")
        locationHolder = WidgetLocationHolder(info)
        targetId = info.providerId
        this.info = info
        logDebug(logTag, "init: " + info.id)
        theme = Host.model.widgetStore
    }
}
