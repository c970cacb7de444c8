/*
 * Combines a small clock section with a forecast strip into one RemoteViews; the strip is added
 * only when the widget is tall enough. setState must come first, because buildRemoteViews and both
 * child controllers read the style it passes on. setSize decides whether the forecast fits and
 * splits the height between the two parts. buildRemoteViews then styles the background, builds
 * each part and picks one of three layouts. Section updates are relayed through changeEvent once
 * subscribe is called, and intents reach the forecast only while it is shown.
 */
package app.widget.clock

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.core.Log2
import app.resources2.DimenIds
import app.forecast.widget.ForecastIntentFactory
import app.forecast.widget.ItemIntentSource
import style.WidgetStyles
import forecast.ForecastViewController
import forecast.WidgetStyle
import rs.lib.mp.event.EventDispatcher2
import v4.AppContext
import widgetbuilder.RemoteViewsBuilder
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel
import yo.widget.WidgetSettings

class ClockSmallExtendedViewController(momentModel: MomentModel) : GrandpaController() {
    @JvmField
    var changeEvent: EventDispatcher2 = EventDispatcher2()
    private val context: Context = AppContext.instance.get().context
    /**
     * Set by setState; buildRemoteViews throws IllegalStateException while it is null.
     */
    private var state: WidgetStyle? = null
    val sectionViews: ClockSmallViewController = ClockSmallViewController(momentModel)
    private val forecastViews: ForecastViewController = ForecastViewController(momentModel)
    /**
     * Recomputed by every setSize call; it drives both the layout choice and intent forwarding.
     */
    private var hasForecast = false
    private var forecastModel: ForecastIntentFactory? = null
    private var forecastParams: ItemIntentSource? = null
    private var sizeCategory = 0
    private var fullWidth = false
    private var showDetails = false

    /**
     * The forecast part is drawn without its own title or dividers.
     */
    init {
        forecastViews.showTitle = false
        forecastViews.showDividers = false
        forecastViews.setVisible(true)
    }

    override fun dispose() {
        changeEvent.removeAll()
        sectionViews.dispose()
    }

    override fun handleIntent(intent: Intent): Boolean {
        // Intents go to the forecast only while it is part of the layout; otherwise they are
        // reported as unhandled.
        if (!hasForecast) return false
        forecastViews.onReceive(intent)
        return true
    }

    fun buildRemoteViews(): RemoteViews {
        // Action buttons and compact forecast mode both follow fullWidth.
        sectionViews.actionsEnabled = fullWidth
        forecastViews.setCompact(fullWidth)
        val remoteViewsBuilder = RemoteViewsBuilder()
        val state = checkNotNull(state)
        remoteViewsBuilder.setDeviceTheme(state.themeType === WidgetSettings.WidgetTheme.THEME_DEVICE)
        val backgroundRes =
            if (state.roundedCorners) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        // Only the top section gets a rounded background, and only when corners are rounded and a
        // forecast sits below it; 0 means no background.
        val topBackgroundRes =
            if (state.roundedCorners && hasForecast) R.drawable.small_widget_top_rounded_background else 0
        remoteViewsBuilder.backgroundRes = backgroundRes
        remoteViewsBuilder.bgColor = state.bgColor
        remoteViewsBuilder.alpha = state.alpha
        sectionViews.backgroundResId = topBackgroundRes
        // Forecast content counts only when the forecast is shown and its time row is visible.
        val hasForecastContent = hasForecast && forecastViews.isTimeRowVisible()
        // Reset on each build so a style from an earlier build that had forecast content does not
        // carry over.
        sectionViews.setCustomStyle(null)
        if (hasForecastContent) {
            // pick cell background params
            val colorParams = WidgetStyles.resolve(state, true)
            sectionViews.setCustomStyle(colorParams)
        }
        remoteViewsBuilder.setViews(sectionViews.buildRemoteViews())
        // Three layouts: the plain clock layout without a forecast, the forecast layout when
        // forecast content is visible, and the small forecast layout when the forecast is shown
        // but its time row is not.
        var layoutRes = R.layout.clock_small_extended_widget_layout
        if (hasForecast) {
            forecastViews.setSelectedDay(sizeCategory)
            forecastViews.setItemProvider(forecastModel)
            forecastViews.setWidgetConfig(forecastParams)
            remoteViewsBuilder.setForecastViews(forecastViews.buildRemoteViews())
            layoutRes =
                if (hasForecastContent) R.layout.clock_small_extended_widget_forecast_layout else R.layout.clock_small_extended_widget_small_forecast_layout
            // With forecast content, the resolved cell style's colour and alpha replace the
            // state's background colour and alpha set above.
            if (hasForecastContent) {
                checkNotNull(sectionViews.getCustomStyle())
                    .also { remoteViewsBuilder.bgColor = it.color }
                checkNotNull(sectionViews.getCustomStyle())
                    .also { remoteViewsBuilder.alpha = it.alpha }
            }
        }
        remoteViewsBuilder.setLayout(layoutRes)
        return remoteViewsBuilder.build()
    }

    fun initViews(widgetController: ClockWidgetController) {
        sectionViews.initControllers()
    }

    fun setForecastModel(forecastModel: ForecastIntentFactory?) {
        this.forecastModel = forecastModel
    }

    fun setFullWidth(fullWidth: Boolean) {
        this.fullWidth = fullWidth
    }

    fun setShowDetails(showDetails: Boolean) {
        this.showDetails = showDetails
        sectionViews.translucent = showDetails
        forecastViews.setRefreshing(showDetails)
    }

    fun setSizeCategory(size: Int) {
        this.sizeCategory = size
    }

    /**
     * Example: with a clock minimum of 100 px, a forecast minimum of 80 and a delimiter of 4, a
     * height of 200 passes 200 >= 184 and gives the clock 100 and the forecast 96. A height of 150
     * keeps the whole height for the clock.
     */
    fun setSize(width: Int, height: Int, fullWidth: Boolean) {
        val clockMinHeight = context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height)
        hasForecast = false
        if (height > clockMinHeight) {
            sectionViews.setSize(width, height, fullWidth)
            val forecastMinHeight = forecastViews.minWidgetHeight
            val delimiter = context.resources.getDimensionPixelSize(DimenIds.dimen05)
            if (height >= forecastMinHeight + delimiter + clockMinHeight) {
                sectionViews.setSize(width, clockMinHeight, fullWidth)
                val forecastHeight = height - clockMinHeight - delimiter
                forecastViews.setSize(width, forecastHeight)
                hasForecast = true
            }
        }
        Log2.log("ClockSmallExtendedViewController", "setSize: w=$width, h=$height, forecast=$hasForecast")
        if (!hasForecast) sectionViews.setSize(width, height, fullWidth)
    }

    fun setForecastParams(forecastParams: ItemIntentSource?) {
        this.forecastParams = forecastParams
    }

    fun setState(state: WidgetStyle?) {
        // A null style throws IllegalStateException; the same style goes to both child
        // controllers.
        this.state = checkNotNull(state)
        sectionViews.viewConfiguration = state
        forecastViews.setSettings(state)
    }

    fun subscribe() {
        // The relay is registered before the section starts. Each call to subscribe adds another
        // relay.
        sectionViews.updateEvent.add { changeEvent.dispatch() }
        sectionViews.start()
    }
}
