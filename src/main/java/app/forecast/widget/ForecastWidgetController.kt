/*
 * Builds and pushes the RemoteViews for a home-screen forecast widget, keeping one
 * ForecastViewController per rendered size and rebuilding all of them on each createRemoteViews
 * call. onStart checks the widget's location id, attaches listeners to the location, moment model,
 * remote config and widget selection, sets up forecast auto-update, then asks for a first refresh.
 * onDispose detaches the same listeners and releases the views. Location, moment, orientation and
 * option changes lead to refreshViewsIfIdle or updateIfActive. updateViews sizes the controllers
 * from the widget options and hands the result to AppWidgetManager. Click intents from the two
 * factories carry the widget id, the location id, and a date, a time or a live flag.
 */
package app.forecast.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.SizeF
import android.widget.RemoteViews
import app.flags.AppBuildInfo
import app.core.DebugFlags
import forecast.ForecastViewController
import forecast.WidgetStyle
import app.debug.WeatherIntents
import kotlin.math.min
import v4.Logger
import app.widget.WidgetOptions
import app.widget.clock.NotificationLayoutConfig
import app.widget4.WidgetRenderer
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObjectEventListener
import app.startup.Host
import app.startup.MomentChangeEvent
import app.time.TimeUtils
import app.android.DeviceUtils
import app.android.DimenUtils
import app.android.PendingIntents
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.weather.WeatherUpdater
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider

/**
 * Acts as both widget controller and RemoteViews updater. views holds the controllers built by the
 * latest createRemoteViews call, and they are released before each rebuild and on dispose.
 */
class ForecastWidgetController : WidgetController, RemoteViewsUpdater, Parcelable {
    /**
     * Last WidgetOptions parsed from an options bundle; onOptionsChanged replaces it with the new
     * bundle.
     */
    private var config: WidgetOptions? = null
    /**
     * Orientation changes redraw only through updateIfActive, so a rotation that arrives during a
     * refresh is ignored.
     */
    private val orientationListener = object : Host.OrientationListener {
        override fun onOrientationChanged(isPortrait: Boolean) {
            logDebug(logName, "onOrientationChanged: isPortrait=%b", isPortrait)
            updateIfActive()
        }
    }
    /**
     * Re-reads the aggressive background download flag on every remote config change, so forecast
     * auto-update follows it while the widget runs.
     */
    private val remoteConfigListener2 = EventListener {
        YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed().let {
            locationHolder.location.weather.forecast.setAutoUpdate(it)
        }
    }
    /**
     * For each forecast item, builds an intent either to the main activity or as an update
     * broadcast to ForecastWidgetProvider. It adds the widget extras for masterIndex and wraps the
     * intent with the code from nextRequestCode(). Android treats PendingIntents that differ only
     * in extras as the same, so distinct request codes are what keep items apart under
     * FLAG_UPDATE_CURRENT.
     */
    private val updateIntentFactory = ForecastIntentFactory { forecastItemId, toActivity, forecastModel, masterIndex ->
        val intent = createIntent(toActivity, forecastItemId)
        putWidgetExtras(intent, masterIndex)
        createPendingIntent(intent, toActivity, nextRequestCode())
    }
    /**
     * Wraps moment clicks the same way, but passes item id -1, which only the broadcast branch of
     * createIntent stores. Its extras carry live or a formatted time instead of a date.
     */
    private val weatherIntentFactory = ItemIntentSource { forecastItemId, toActivity, forecastModel, moment ->
        val intent = createIntent(toActivity, -1)
        putMomentExtras(intent, forecastModel, moment)
        createPendingIntent(intent, toActivity, nextRequestCode())
    }
    private val views = ArrayList<ForecastViewController>()

    /**
     * Reloads cached weather when the location is switched, but only if weather updates are not
     * skipped and DeviceUtils reports debug mode on.
     */
    private val locationListener: (DataEvent) -> Unit = { e ->
        val delta = e.data as LocationDelta
        if (delta.switched && !DebugFlags.skipWeatherUpdates && DeviceUtils.debugEnabled) {
            val location = locationHolder.location
            Host.model.locationManager.updateWeatherFromCache(location.id, "forecast")
        }
    }

    /**
     * Moment changes are ignored while a refresh is running. Otherwise only a full change, or a
     * weather, day or location change, causes a redraw, so other moment deltas cost nothing.
     */
    private val momentListener: (Event) -> Unit = handler@{ event ->
        if (refreshing) {
            return@handler
        }
        val delta = (event as DataEvent).data as MomentModelDelta
        if (delta.all || delta.weather || delta.day || delta.location != null) {
            refreshViewsIfIdle()
        }
    }

    private val weatherListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            handleMomentChange(event as MomentChangeEvent)
        }

        fun handleMomentChange(event: MomentChangeEvent) {
            // Matches the event's widget name against the location id without regard to case;
            // events for other locations are dropped before reaching the views.
            if (!event.widgetName.equals(locationHolder.location.id, true)) return
            for (view in views) {
                view.onLocationUpdated(event)
            }
        }
    }

    /**
     * Registers the orientation listener at construction, not in onStart; onDispose removes it.
     */
    constructor(context: Context, info: WidgetInfo) : super(context, info, "ForecastWidgetController") {
        Host.addOrientationListener(orientationListener)
        forecastEnabled = true
    }

    constructor(parcel: Parcel) : super(TODO("context"), TODO("info"), TODO("name"))

    /**
     * Returns options when already set. Otherwise it parses widgetOptionsBundle and returns the
     * size-checked copy.
     */
    private fun loadConfig(): WidgetOptions {
        options?.let { return it }
        val config = WidgetOptions(widgetOptionsBundle)
        val checkedConfig = checkProblemWidgetSize(config)
        this.config = config
        return checkedConfig
    }

    /**
     * Works around devices that report a widget min width outside of the display in portrait.
     */
    private fun checkProblemWidgetSize(widgetOptions: WidgetOptions): WidgetOptions {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val minWidthPx = DimenUtils.dpToPx(context, widgetOptions.minWidth)
        val smallestWidth = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // A min width counts as suspicious when it is zero or below, or wider than the display's
        // smaller side. For example, 400 dp at density 2.75 is 1100 px, which exceeds a 1080 px
        // smallest width.
        val isSuspiciousDevice = !(minWidthPx <= smallestWidth && minWidthPx > 0)
        val result = widgetOptions.copy()
        if (isSuspiciousDevice && isPortrait) {
            logDebug(logName,
				"checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait)
            logDebug(logName, "checkProblemWidgetSize: %s", widgetOptions)

            // derive the sizes from the display width
            val horizontalPaddingPx = context.resources.getDimensionPixelSize(R.dimen.forecast_cell_width)

            // Converts the display width minus the cell width from px to dp, truncating. For
            // example, (1080 - 80) / 2.75 = 363.6, giving 363.
            val customMinWidth = ((displayMetrics.widthPixels - horizontalPaddingPx) / displayMetrics.density).toInt()
            result.minWidth = customMinWidth
            // Fills zero sizes in order: max width from the derived min width, min height with a
            // fixed 124, then max height from min height.
            if (result.maxWidth == 0) {
                result.maxWidth = customMinWidth
            }
            if (result.minHeight == 0) {
                result.minHeight = 124
            }
            if (result.maxHeight == 0) {
                result.maxHeight = result.minHeight
            }
            logDebug(logName,
                "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d",
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels,
                    displayMetrics.density,
                    customMinWidth)
		}

		// in portrait orientation, minHeight takes the original maxHeight
        if (isPortrait) {
            // In portrait this runs for every device, not only suspicious ones. It overwrites any
            // min height set above with the original max height.
            result.minHeight = widgetOptions.maxHeight
        }
        return result
    }

    /**
     * Builds one controller for a single pixel size. The updateEvent listener makes any controller
     * change rebuild and push the whole widget through updateViews.
     */
    private fun createForecastView(widthPx: Int, heightPx: Int): ForecastViewController {
        val theme = this.theme
        val location = locationHolder.momentModel
        val forecastView = ForecastViewController(location)
        forecastView.updateEvent.listen { updateViews() }
        val widgetInfo = locationHolder.info
        forecastView.setSettings(WidgetStyle.fromWidgetConfig(theme, widgetInfo))
        forecastView.setSize(widthPx, heightPx)
        forecastView.setItemProvider(this.updateIntentFactory)
        forecastView.setWidgetConfig(this.weatherIntentFactory)
        forecastView.setClickListener(this)
        val info = theme.getWidget(widgetId)
        // The selected day comes from the selection controller only when controls are shown;
        // without controls the view starts at day 0.
        val selectedDay = if (isShowControls) Host.widgetSelectionController.getSparseValue(widgetInfo.id) else 0
        logDebug(logName, "createView: id=%d, selectedDay=%d", widgetInfo.id, selectedDay)
        forecastView.setSelectedDay(selectedDay)
        forecastView.setSettings(WidgetStyle.fromWidgetConfig(theme, widgetInfo))
        forecastView.setRefreshing(this.refreshing)
        // Interaction follows the theme's per-widget isShowControls. When the theme has no entry
        // for this widget, the view is left as set.
        info?.let { forecastView.setInteractionEnabled(it.isShowControls) }
        return forecastView
    }

    /**
     * Releases each controller before dropping it, so old controllers stop reacting after a
     * rebuild or dispose.
     */
    private fun clearViews() {
        for (view in this.views) {
            view.release()
        }
        this.views.clear()
    }

    /**
     * Activity intents get the "open" action. Otherwise an update broadcast aimed at the provider
     * carries forecastItemId as "extra_item_id".
     */
    private fun createIntent(toActivity: Boolean, forecastItemId: Int): Intent {
        val intent: Intent
        if (toActivity) {
            intent = WeatherIntents.createMainIntent(context)
            intent.action = "open"
        } else {
            intent = Intent(
                context,
                ForecastWidgetProvider::class.java
            )
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra("extra_item_id", forecastItemId)
        }
        return intent
    }

    private fun createPendingIntent(intent: Intent, toActivity: Boolean, requestCode: Int): PendingIntent {
        return if (toActivity) {
            PendingIntents.getActivityPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntents.getBroadcastPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Always adds the date formatted from time; a time of 0 also marks the intent as live.
     */
    private fun putWidgetExtras(intent: Intent, time: Long) {
        val appWidgetId = locationHolder.info.id
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra("locationId", locationHolder.location.id)
        intent.putExtra("date", TimeUtils.formatDate(time))
        if (time == 0L) {
            intent.putExtra("live", true)
        }
    }

    override var options: WidgetOptions?
        get() = super.options
        set(value) { super.options = value }

    /**
     * Replaces config from the new bundle and redraws; options itself is left to the superclass.
     */
    override fun onOptionsChanged(optionsBundle: Bundle) {
        super.onOptionsChanged(optionsBundle)
        config = WidgetOptions(optionsBundle)
        refreshViewsIfIdle()
    }

    override fun onNewIntent(intent: Intent?) {
        logDebug(logName, "onReceive: widgetId=%d, intent=%s", locationHolder.info.id, intent)
        // Forwards intents only when controls are shown and at least one view exists. Only
        // views[0] receives them, even when several sizes were built.
        if (!isShowControls) return
        if (views.isEmpty()) {
            return
        }
        views[0].onReceive(intent)
    }

    fun onOptionsUpdated(options: WidgetOptions) {
        this.options = options
    }

    private fun applyShowControls(show: Boolean) {
        super.isShowControls = show
        for (view in views) {
            view.setInteractionEnabled(show)
        }
    }

    /**
     * Config buttons reflect the refreshing state whether or not controls are shown; refresh and
     * configuration clicks are wired only when controls are shown.
     */
    override fun updateViews(remoteViews: RemoteViews) {
        val theme = this.theme
        WidgetRenderer.applyConfigButtons(remoteViews, theme, this.refreshing)
        if (!isShowControls) {
            return
        }
        setRefreshClickIntent(remoteViews)
        // Incrementing the shared counter gives the configuration PendingIntent a request code
        // distinct from earlier ones taken from the same counter.
        val requestCode = ++WidgetController.requestCounter
        val intent = createLaunchIntent(ForecastWidgetConfigurationActivity::class.java)
        val widgetConfigurationPendingIntent = PendingIntents.getActivityPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, widgetConfigurationPendingIntent)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns null once disposed. Otherwise it discards the previous controllers and builds new
     * ones: one per reported size on API 31 and above, or a single one otherwise. It logs the
     * build time.
     */
    override fun createRemoteViews(): RemoteViews? {
        if (disposed) return null
        val t = System.currentTimeMillis()
        clearViews()
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val options = this.loadConfig()
        val sizes = options.sizes
        // Size-mapped RemoteViews need API 31. Older versions, or a null or empty size list, fall
        // through to the single-size path.
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && sizes.isNotEmpty()) {
            val filteredSizesMap = HashMap<SizeF, RemoteViews>()
            for (i in 0 until sizes.size) {
                val size = sizes[i]
                // Sizes arrive in dp and are converted to rounded px for the controller; each
                // SizeF maps to its own RemoteViews.
                val dimXPx = DimenUtils.dpToPxFloat(context, size.width)
                val dimYPx = DimenUtils.dpToPxFloat(context, size.height)
                val forecastView = createForecastView(Math.round(dimXPx), Math.round(dimYPx))
                views.add(forecastView)
                val rv = forecastView.buildRemoteViews()
                filteredSizesMap[size] = rv
            }
            val result: RemoteViews
            val first = sizes[0]
            val last = sizes[sizes.size - 1]
            // we will select only first and last sizes as it represents
            // small and big setups
            if (sizes.size == 2 &&
                    isAutoUpdate &&
                    AppBuildInfo.landscapePortraitViewsEnabled) {

                // With exactly two sizes, auto-update on and the build flag set, the wider size is
                // used for landscape. For example, 300x100 first and 200x150 last makes the first
                // landscape; with equal widths the last becomes landscape. The platform's
                // two-argument RemoteViews constructor then picks by orientation.
                var landscapeSize = first
                var portraitSize = last
                if (!(landscapeSize.width > portraitSize.width)) {
                    landscapeSize = last
                    portraitSize = first
                }

                // the wider size goes first
                result = RemoteViews(
                        filteredSizesMap[landscapeSize],
                        filteredSizesMap[portraitSize])

            } else {
                // Any other size count goes to NotificationLayoutConfig.combine with the full size
                // map.
                result = NotificationLayoutConfig.combine(filteredSizesMap)
            }
            Logger.info(logName, "createView: finished in %d ms", System.currentTimeMillis() - t)
            return result
        }

        // Portrait uses min width and max height; landscape uses max width and min height.
        val widgetWidthPx = DimenUtils.dpToPx(context, if (isPortrait) options.minWidth else options.maxWidth)
        val widgetHeightPx = DimenUtils.dpToPx(context, if (isPortrait) options.maxHeight else options.minHeight)

        val forecastView = createForecastView(widgetWidthPx, widgetHeightPx)
        checkNotNull(forecastView)
        views.add(forecastView)
        val rv = forecastView.buildRemoteViews()
        Logger.info(logName, "createView: finished in %d ms", System.currentTimeMillis() - t)
        return rv
    }

    /**
     * Undoes onStart's registrations and the constructor's orientation listener, clears
     * updateSignal and releases every controller. The location listener is removed only if it is
     * attached.
     */
    override fun onDispose() {
        val location = locationHolder.location
        if (location.onChange.has(locationListener)) {
            location.onChange.remove(locationListener)
        }
        val moment = locationHolder.momentModel
        moment.onChange.remove(momentListener)
        Host.widgetSelectionController.changeEvent.remove(weatherListener)
        Host.removeOrientationListener(orientationListener)
        updateSignal.removeAll()
        YoModel.remoteConfig.onChange.removeListener(remoteConfigListener2)
        clearViews()
    }

    /**
     * Does nothing while a refresh is running; otherwise defers to refreshViewsIfIdle.
     */
    fun updateIfActive() {
        if (refreshing) return
        refreshViewsIfIdle()
    }

    override fun onStart() {
        val location = locationHolder.location
        // Fails before any listener is registered, so dispose has nothing half-attached to undo.
        // The location's own id is set only once its select (posted) has run, so the widget's
        // location id is the one checked.
        if (locationHolder.info.locationId == null) {
            throw IllegalStateException("location.getId() is null")
        }
        val weather = location.weather
        location.onChange.add(locationListener)
        if (!DebugFlags.skipWeatherUpdates) {
            if (DeviceUtils.debugEnabled) {
                Host.model.locationManager.updateWeatherFromCache(locationHolder.info.locationId, "forecast")
            }
            val forecast = weather.forecast
            val autoUpdater = forecast.autoUpdater
            // Puts forecast updates in background mode with long retry intervals. Auto-update
            // follows the remote config flag, which remoteConfigListener2 keeps in sync.
            autoUpdater.background = true
            autoUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS)
            forecast.setAutoUpdate(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed())
        }
        YoModel.remoteConfig.onChange.addListener(remoteConfigListener2)
        // The first refresh runs before the moment and selection listeners are added, so those
        // listeners see only later changes.
        refreshViewsIfIdle()
        locationHolder.momentModel.onChange.add(momentListener)
        Host.widgetSelectionController.changeEvent.add(weatherListener)
    }

    fun onStop() {
    }

    /**
     * Builds fresh RemoteViews and hands them to AppWidgetManager for this widget id; nothing is
     * sent when createRemoteViews returns null after dispose.
     */
    override fun updateViews() {
        logDebug(logName,"doUpdateRemoteViews")
        val remoteViews = createRemoteViews() ?: return
        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
        val widgetId = this.widgetId
        appWidgetManager.updateAppWidget(widgetId, remoteViews)
    }

    /**
     * When the last long-term provider is limited in the background, the download delay comes from
     * the "limit_background_weather_delay_ms" remote parameter; otherwise the delay is left as it
     * is.
     */
    override fun onAfterDelay() {
        val forecast = locationHolder.location.weather.forecast
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.lastResponseLongtermProviderId)) {
            forecast.setDownloadDelay(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"))
        }
    }

    /**
     * A refresh clears any download delay; for a limited provider it also starts a load directly
     * with the arguments shown.
     */
    override fun onRefreshStarted() {
        val forecast = locationHolder.location.weather.forecast
        forecast.setDownloadDelay(0L)
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.lastResponseLongtermProviderId)) {
            forecast.loadWeather(true, 300000L, false)
        }
    }

    /**
     * A moment of 0 marks the intent as live; any other value is added as a formatted time,
     * alongside the location and widget ids.
     */
    protected fun putMomentExtras(intent: Intent, locationInfo: LocationInfo, moment: Long) {
        val locationId: String? = locationInfo.id
        intent.putExtra("locationId", locationHolder.location.id)
        if (moment == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatTime(moment))
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.info.id)
    }

    /**
     * Setting the flag goes through applyShowControls, so every existing view's interaction state
     * follows it.
     */
    override var isShowControls: Boolean
        get() = super.isShowControls
        set(value) = applyShowControls(value)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    companion object CREATOR : Parcelable.Creator<ForecastWidgetController> {
        override fun createFromParcel(parcel: Parcel): ForecastWidgetController {
            return ForecastWidgetController(parcel)
        }

        override fun newArray(size: Int): Array<ForecastWidgetController?> {
            return arrayOfNulls(size)
        }
    }
}
