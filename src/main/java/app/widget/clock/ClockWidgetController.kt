/*
 * Builds and refreshes the RemoteViews of a home-screen clock widget, choosing one of two layouts
 * by provider id 6. createRemoteViews picks the list-based or the size-based builder. Each builder
 * disposes the previous view controllers, then creates new ones: one per reported size on API 31
 * and later, or a single one sized by orientation otherwise. It also binds the click pending
 * intents. onStart subscribes to moment-model, location, screen-on and alarm-content changes, and
 * onDispose removes each of those subscriptions. Every change ends in refreshViewsIfIdle or
 * updateViews, which pushes rebuilt views to AppWidgetManager.
 */
package app.widget.clock

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.util.SizeF
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import alarms.AlarmRepository
import app.android.DeviceUtils
import app.android.DimenUtils
import app.android.PendingIntents
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import app.forecast.widget.ForecastIntentFactory
import app.forecast.widget.ItemIntentSource
import app.debug.WeatherIntents
import v4.AppContext
import v4.Logger
import math.MathUtils
import forecast.WidgetStyle
import app.startup.Host
import app.startup.MomentChangeEvent
import app.time.TimeUtils
import app.image.Checks
import app.widget.PendingIntentProvider
import app.widget.WidgetOptions
import clockwidget.ClockViewParamsBuilder
import rs.lib.mp.event.Event
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider

/**
 * Provider id 6 selects the small log tag here, and the list-based builder and small configuration
 * activity below; any other id gets the big variants.
 */
class ClockWidgetController(context: Context, info: WidgetInfo) : WidgetController(context, info, if (info.providerId == 6) TAG_SMALL else TAG_BIG) {
    /**
     * Kept open for the widget's lifetime because the alarm ContentObserver is registered on this
     * cursor; onDispose unregisters and closes it.
     */
    private var alarmCursor: Cursor? = null
    private var alarmObserver: ContentObserver? = null

    /**
     * The dispatchOnChange flag is ignored. Every orientation change re-reads the current options
     * bundle and requests a refresh.
     */
    private val updateListener = object : Host.OrientationListener {
        override fun onOrientationChanged(dispatchOnChange: Boolean) {
            val options = widgetOptionsBundle
            updateWidgetSize(options)
            refreshViewsIfIdle()
        }
    }

    /**
     * Holds only the controllers behind the views currently shown. Every rebuild and onDispose
     * disposes and empties it through clearWidgetSlots.
     */
    private var controllers: ArrayList<GrandpaController> = ArrayList()

    private var clockHelper = ClockViewParamsBuilder(context)

    /**
     * The orientation listener is added here rather than in onStart, so only onDispose removes it;
     * a controller that is never disposed stays registered with Host.
     */
    init {
        if (DebugFlags.isDebug) {
            setLogTag(toString())
        }
        val options = widgetOptionsBundle
        updateWidgetSize(options)
        Host.addOrientationListener(updateListener)
    }

    /**
     * Skipped while refreshing is set, so moment changes during a refresh do not queue another
     * one.
     */
    private val momentModelListener = { e: Event ->
        if (Logger.isEnabled) {
            Log2.debug(logName, "onMomentModelChange()")
        }
        if (!refreshing) {
            refreshViewsIfIdle()
        }
    }

    /**
     * The moment is copied only when the event's widgetName equals either the location id or its
     * resolved id. The refresh below runs for every event, matching or not.
     */
    private val locationChangeListener = { e: MomentChangeEvent ->
        if (Checks.isEqual(locationHolder.location.id, e.widgetName) || Checks.isEqual(locationHolder.location.resolvedId, e.widgetName)) {
            val model = locationHolder.momentModel
            model.moment.assign(e.moment)
            model.invalidateAll()
            model.apply()
        }
        refreshViewsIfIdle()
    }

    /**
     * Reacts only to ACTION_SCREEN_ON; it is registered in onStart and unregistered in onDispose,
     * both only when trackScreenState is true.
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_ON) {
                refreshViewsIfIdle()
            }
        }
    }

    /**
     * Binds three click targets: the root opens the app, the time opens the system alarms screen,
     * and the date opens a calendar activity.
     */
    private fun bindClickIntents(views: RemoteViews): RemoteViews {
        var pendingIntent = createLaunchPendingIntent()
        views.setOnClickPendingIntent(R.id.root, pendingIntent)
        // on click time and date
        var intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with no flags is also used for the date intent; the two stay distinct
        // PendingIntents because their actions and components differ.
        pendingIntent = PendingIntents.getActivityPendingIntent(context, 0, intent, 0)
        views.setOnClickPendingIntent(R.id.time, pendingIntent)
        intent = Intent(Intent.ACTION_VIEW)
        intent.setComponent(ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"))
        // If the calendar component cannot be resolved on this device, the date view gets no click
        // intent of its own.
        if (DeviceUtils.isIntentResolvable(context, intent)) {
            pendingIntent = PendingIntents.getActivityPendingIntent(context, 0, intent, 0)
            views.setOnClickPendingIntent(R.id.date, pendingIntent)
        }
        return views
    }

    private fun createConfigPendingIntent(): PendingIntent {
        // A fresh request code per call keeps each configuration PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite one held by another size's views.
        val requestCode = ++requestCounter
        var intent: Intent
        if (locationHolder.info.providerId == 6) {
            intent = createLaunchIntent(ClockSmallWidgetConfigurationActivity::class.java)
        } else {
            intent = createLaunchIntent(ClockWidgetConfigurationActivity::class.java)
        }
        return PendingIntents.getActivityPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Fallback path for no sizes or API below 31: one controller is sized from min/max width and
     * height by orientation. For example, in portrait with minWidth 250 dp and maxHeight 180 dp,
     * availableWidth is 250 dp in pixels and setWidth gets 180 dp in pixels; in landscape,
     * maxWidth and minHeight are used.
     */
    private fun buildRemoteViewsForSizes(): RemoteViews {
        // Disposing first keeps controllers limited to the views this call returns.
        clearWidgetSlots()
        val bundle = widgetOptionsBundle

        val options = WidgetOptions(bundle)
        val isPortrait = (context.resources.configuration.orientation) == ORIENTATION_PORTRAIT
        val sidePadding = DimenUtils.dpToPx(context, if (isPortrait) options.minWidth else options.maxWidth)

        val widthPx = DimenUtils.dpToPx(context, if (isPortrait) options.maxHeight else options.minHeight)

        val sizes = options.sizes
        if (sizes.isNullOrEmpty() || Build.VERSION.SDK_INT < 31) {
            val controller = ClockBigViewController(locationHolder)
            controller.widgetInfos = theme
            controller.availableWidth = sidePadding
            controller.setWidth(widthPx)
            controller.flagUnused = refreshing

            controller.configurationAction = object : PendingIntentProvider {
                override fun build(): PendingIntent {
                    return createConfigPendingIntent()
                }
            }

            controller.refreshAction = object : PendingIntentProvider {
                override fun build(): PendingIntent? {
                    return createRefreshPendingIntent()
                }
            }

            // Only this single-controller path calls initViews, listens to changeEvent and calls
            // startUpdates; the per-size controllers below only render once.
            controller.initViews(this)
            controller.changeEvent.add {
                // updateViews rebuilds through this method, so the controller that fired the event
                // is itself disposed and replaced.
                updateViews()
            }

            controller.startUpdates()
            controllers.add(controller)
            return bindClickIntents(controller.buildRemoteViews())
        } else {
            val map = HashMap<SizeF, RemoteViews>()
            for (size in sizes) {
                val controller = ClockBigViewController(locationHolder)
                controller.widgetInfos = theme
                // Each SizeF is in dp and is rounded to an int before conversion; width feeds
                // availableWidth and height feeds setWidth, mirroring the fallback path.
                controller.availableWidth = DimenUtils.dpToPx(context, MathUtils.toIntRoundedFloat(size.width))
                controller.setWidth(DimenUtils.dpToPx(context, MathUtils.toIntRoundedFloat(size.height)))
                controller.flagUnused = refreshing
                controller.setConfigurationAction(object: PendingIntentProvider {
                    override fun build(): PendingIntent {
                        return createConfigPendingIntent()
                    }
                })
                controller.setRefreshAction(object: PendingIntentProvider {
                    override fun build(): PendingIntent? {
                        return createRefreshPendingIntent()
                    }
                })

                controllers.add(controller)
                map[size] = bindClickIntents(controller.buildRemoteViews())
            }
            // One RemoteViews is built per reported size and the map is combined into a single
            // RemoteViews.
            return NotificationLayoutConfig.createSizedViews(map)
        }
    }

    /**
     * Layout used for provider id 6. On API 31 and later with sizes, one updater per size is
     * built; otherwise one updater is sized by orientation and subscribed to changes.
     */
    private fun buildRemoteViewsWithList(): RemoteViews {
        clearWidgetSlots()
        val bundle = widgetOptionsBundle

        val options = WidgetOptions(bundle)
        val sizes = options.sizes
        if (!sizes.isNullOrEmpty() && Build.VERSION.SDK_INT >= 31) {
            val map = HashMap<SizeF, RemoteViews>()
            val n = sizes.size
            for (i in 0 until n) {
                val size = sizes[i]
                val controller = createUpdater()
                // The third argument is true when the size is taller than wide; for example, 110 x
                // 180 dp passes true and 250 x 110 dp passes false.
                controller.setSize(DimenUtils.dpToPx(context, MathUtils.toIntRoundedFloat(size.width)), DimenUtils.dpToPx(context, MathUtils.toIntRoundedFloat(size.height)), size.height > size.width)
                controllers.add(controller)
                map[size] = bindClickIntents(controller.buildRemoteViews())
            }
            if (DebugFlags.isVerbose) {
                Log2.debug(logName, "view count " + map.size)
            }
            return NotificationLayoutConfig.createSizedViews(map)
        }

        val controller = createUpdater()
        val isPortrait = (context.resources.configuration.orientation) == ORIENTATION_PORTRAIT
        // Portrait uses minWidth and maxHeight, landscape uses maxWidth and minHeight, matching
        // the fallback in buildRemoteViewsForSizes.
        controller.setSize(DimenUtils.dpToPx(context, if (isPortrait) options.minWidth else options.maxWidth), DimenUtils.dpToPx(context, if (isPortrait) options.maxHeight else options.minHeight), isPortrait)

        controller.initViews(this)
        controller.subscribe()
        controller.changeEvent.add {
            updateViews()
        }
        controllers.add(controller)
        return bindClickIntents(controller.buildRemoteViews())
    }

    /**
     * Creates a ClockSmallExtendedViewController and wires the refresh and configuration providers
     * plus the two forecast intent factories to this class's pending-intent builders.
     */
    private fun createUpdater(): ClockSmallExtendedViewController {
        val controller = ClockSmallExtendedViewController(locationHolder.momentModel)

        controller.setState(WidgetStyle.fromWidgetConfig(theme, info))

        controller.sectionViews.secondaryActionBuilder = object : PendingIntentProvider { override fun build() = createRefreshPendingIntent() }
        controller.sectionViews.primaryActionBuilder = object : PendingIntentProvider { override fun build() = createConfigPendingIntent() }
        controller.setForecastModel(object : ForecastIntentFactory {
            override fun createIntent(i: Int, z: Boolean, info: LocationInfo?, selectedMoment: Long): PendingIntent {
                return createTimePendingIntent(i, z, info, selectedMoment)
            }
        })
        controller.setForecastParams(object : ItemIntentSource {
            override fun createIntent(i: Int, isEncodedAsString: Boolean, locationInfo: LocationInfo, selectedMoment: Long): PendingIntent {
                return createLocationPendingIntent(i, isEncodedAsString, locationInfo, selectedMoment)
            }
        })
        // The size category comes from Host.widgetSelectionController keyed by this widget's id.
        val sizeCategory = Host.widgetSelectionController.getSparseValue(locationHolder.info.id)
        controller.setSizeCategory(sizeCategory)
        controller.setState(WidgetStyle.fromWidgetConfig(theme, info))
        controller.setShowDetails(refreshing)
        controller.setFullWidth(isShowControls)
        return controller
    }


    /**
     * The time pending intent carries itemId in the broadcast case; the location one
     * always passes -1.
     */
    private fun createTimePendingIntent(itemId: Int, toActivity: Boolean, info: LocationInfo?, selectedMoment: Long): PendingIntent {
        // The date extra is the selected moment passed through TimeUtils.formatDate.
        val intent = createClockIntent(toActivity, itemId)
        putTimeExtras(intent, selectedMoment)
        // nextRequestCode gives each item its own PendingIntent, so FLAG_UPDATE_CURRENT does not
        // merge intents for different items.
        return createWidgetPendingIntent(intent, toActivity, nextRequestCode())
    }

    private fun createLocationPendingIntent(itemId: Int, toActivity: Boolean, locationInfo: LocationInfo, selectedMoment: Long): PendingIntent {
        // This path uses putLocationExtras, so its extras carry live or time rather than date.
        val intent = createClockIntent(toActivity, -1)
        putLocationExtras(intent, locationInfo, selectedMoment)
        return createWidgetPendingIntent(intent, toActivity, nextRequestCode())
    }

    /**
     * Disposes every controller before clearing, so none keeps running after its views are
     * replaced.
     */
    private fun clearWidgetSlots() {
        for (controller in controllers) {
            controller.dispose()
        }
        controllers.clear()
    }

    /**
     * When toActivity is true this builds an activity launch with action "open"; otherwise it builds an
     * update broadcast to ClockWidgetProvider, tagged with target id 3 so that onNewIntent routes
     * it to the item controllers.
     */
    private fun createClockIntent(toActivity: Boolean, itemId: Int): Intent {
        val intent: Intent
        if (toActivity) {
            intent = WeatherIntents.createMainIntent(context)
            intent.setAction("open")
        } else {
            intent = Intent(context, ClockWidgetProvider::class.java)
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.putExtra("extra_target_id", 3)
            intent.putExtra("extra_item_id", itemId)
        }
        return intent
    }

    /**
     * The toActivity flag must match the one given to createClockIntent: activity intents need an activity
     * pending intent, and broadcasts need a broadcast pending intent.
     */
    private fun createWidgetPendingIntent(intent: Intent, toActivity: Boolean, requestCode: Int): PendingIntent {
        val pendingIntent: PendingIntent
        if (toActivity) {
            pendingIntent = PendingIntents.getActivityPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pendingIntent = PendingIntents.getBroadcastPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return pendingIntent
    }

    /**
     * Adds the widget id, the current location id and the selected moment formatted as a date.
     */
    private fun putTimeExtras(intent: Intent, selectedMoment: Long) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.info.id)
        intent.putExtra("locationId", locationHolder.location.id)
        intent.putExtra("date", TimeUtils.formatDate(selectedMoment))
    }

    /**
     * The stored options, when present, take precedence over the bundle passed in. Their
     * dimensions are converted to pixels by orientation and logged; orientation value 1 is
     * ORIENTATION_PORTRAIT.
     */
    private fun updateWidgetSize(bundle: Bundle) {
        var options = WidgetOptions(bundle)
        val effectiveOptions = this.options
        if (effectiveOptions != null) {
            options = effectiveOptions
        }
        val isPortrait = context.resources.configuration.orientation == 1
        val width = DimenUtils.dpToPx(context, if (isPortrait) options.minWidth else options.maxWidth)
        val height = DimenUtils.dpToPx(context, if (isPortrait) options.maxHeight else options.minHeight)
        logDebug(logName, "updateWidgetSize: width=%d, height=%d", width, height)
    }

    /**
     * The parent handles the new options first; then size is recomputed and a refresh is
     * requested.
     */
    override fun onOptionsChanged(newOptions: Bundle) {
        super.onOptionsChanged(newOptions)
        updateWidgetSize(newOptions)
        refreshViewsIfIdle()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without controls, every intent past the parent's handling is ignored, including item
        // clicks.
        if (!isShowControls) {
            return
        }
        // Item clicks are handed to the view controllers until one accepts them
        if (intent != null && intent.getIntExtra("extra_target_id", -1) == 3) {
            // Stops at the first controller whose handleIntent returns true; if none accepts, the
            // intent is dropped, because the return below skips the launch branch.
            for (controller in controllers) {
                if (controller.handleIntent(intent)) {
                    break
                }
            }
            return
        }
        if (intent != null) {
            val extras = intent.extras
            // Any other intent with a non-null locationId extra opens the app.
            if (extras != null && extras.getString("locationId") != null) {
                launchApp()
            }
        }
    }

    /**
     * Each call rebuilds every controller, so callers go through updateViews or refreshViewsIfIdle
     * rather than caching views.
     */
    override fun createRemoteViews(): RemoteViews {
        return if (locationHolder.info.providerId == 6) buildRemoteViewsWithList() else buildRemoteViewsForSizes()
    }

    override fun onDispose() {
        // Must mirror onStart: unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (AppBuildInfo.trackScreenState) {
            context.unregisterReceiver(screenReceiver)
        }
        locationHolder.momentModel.onChange.remove(momentModelListener)
        Host.widgetSelectionController.changeEvent.remove(locationChangeListener)
        Host.removeOrientationListener(updateListener)
        clearWidgetSlots()
        // The observer is unregistered before the cursor is closed. Nulling both afterwards makes
        // a second dispose skip this block.
        if (alarmCursor != null) {
            alarmCursor!!.unregisterContentObserver(alarmObserver)
            alarmCursor!!.close()
        }
        alarmCursor = null
        alarmObserver = null
    }

    /**
     * Refreshes once before subscribing, so the widget shows current data even if no change event
     * arrives.
     */
    override fun onStart() {
        refreshViewsIfIdle()
        locationHolder.momentModel.onChange.add(momentModelListener)
        Host.widgetSelectionController.changeEvent.add(locationChangeListener)
        if (AppBuildInfo.trackScreenState) {
            val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
            context.registerReceiver(screenReceiver, intentFilter)
        }

        val resolver = context.contentResolver
        // A null cursor leaves the observer created but unregistered, so alarm changes then
        // trigger no update.
        alarmCursor = resolver.query(AlarmRepository.CONTENT_URI, null,  null, null, null)
        alarmObserver = object : ContentObserver(AppContext.get().getHandler()) {
            // Calls updateViews directly, not refreshViewsIfIdle, so alarm changes rebuild the
            // views even while a refresh is in progress.
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                Log2.info(logName, "onAlarmsUpdated")
                updateViews()
            }
        }

        if (alarmCursor != null) {
            alarmCursor!!.registerContentObserver(alarmObserver)
        }
    }

    /**
     * Replaces the widget's whole RemoteViews with a fresh build via updateAppWidget.
     */
    override fun updateViews() {
        if (Logger.isEnabled) {
            Log2.debug(logName, "doUpdateRemoteViews(), id=$widgetId")
        }
        val views = createRemoteViews()
        val manager = AppWidgetManager.getInstance(context)
        manager.updateAppWidget(widgetId, views)
    }

    protected fun putLocationExtras(intent: Intent, locationInfo: LocationInfo, selectedMoment: Long) {
        intent.putExtra("locationId", locationHolder.location.id)
        // A selected moment of 0 marks the live state and adds live=true; any other value adds the
        // formatted time instead, so the two extras are never both set.
        if (selectedMoment == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatTime(selectedMoment))
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.info.id)
    }

    companion object {
        private const val TAG_SMALL = "SmallClockWidgetController"
        private const val TAG_BIG = "BigClockWidgetController"
    }
}
