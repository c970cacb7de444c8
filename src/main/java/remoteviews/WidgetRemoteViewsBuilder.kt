package remoteviews

import android.app.PendingIntent
import android.view.View
import android.widget.RemoteViews
import app.widget2.WidgetIconHelper
import clockwidget.TextLayoutParams
import forecast.ForecastCell
import widget.RemoteViewUtils
import yo.app.R

/**
 * The small clock widget's cell: time, am/pm marker, date, location, temperature and weather icon
 * over a tinted background. With timers (setTimeText, setDateText) the texts are written as they
 * are; without them the clock, am/pm and date views are TextClocks that the launcher ticks, set to
 * the location's zone (setGmtText) and date pattern (setDateFormat). The text sizes come from
 * SmallClockConfigurator.
 */
class WidgetRemoteViewsBuilder : ForecastCell() {
    /** The background drawable, tinted with backgroundColor at backgroundAlpha (0..1). */
    var backgroundResId = 0
    var backgroundColor = 0
    var backgroundAlpha = 1f

    var timeParams: TextLayoutParams? = null
    var amPmParams: TextLayoutParams? = null
    var temperatureParams: TextLayoutParams? = null

    private var deviceTheme = false
    private var amPmVisible = false
    val isAmPmVisible: Boolean
        get() = amPmVisible
    private var timeText: String? = null
    private var amPmText: String? = null
    private var dateText: String? = null
    private var gmtText: String? = null
    private var dateFormat: String? = null
    private var locationTitle: String? = null
    private var temperatureText: String? = null
    private var weatherVisible = true
    private var iconSet = "shape"
    private var weatherIconResId = 0
    private var controlsVisible = false
    private var contentAlpha = 255
    private var widgetClickIntent: PendingIntent? = null
    private var timeClickIntent: PendingIntent? = null
    private var dateClickIntent: PendingIntent? = null
    private var primaryAction: PendingIntent? = null
    private var secondaryAction: PendingIntent? = null

    /** The device theme keeps the layout's own system colours: nothing is tinted. */
    fun setDeviceTheme(value: Boolean) {
        deviceTheme = value
    }

    fun setAmPmVisible(value: Boolean) {
        amPmVisible = value
    }

    fun setTimeText(text: String) {
        timeText = text
    }

    fun setAmPmText(text: String) {
        amPmText = text
    }

    fun setDateText(text: String) {
        dateText = text
    }

    /** A zone such as "GMT+3" for the TextClocks. */
    fun setGmtText(text: String) {
        gmtText = text
    }

    /** The TextClock pattern of the date view. */
    fun setDateFormat(pattern: String) {
        dateFormat = pattern
    }

    fun setLocationTitle(title: String?) {
        locationTitle = title
    }

    fun setTemperatureText(text: String?) {
        temperatureText = text
    }

    fun setWeatherVisible(visible: Boolean) {
        weatherVisible = visible
    }

    /** The widget style's icon set name ("shape", "color", "colorBright"). */
    fun setTypeface(iconSetName: String) {
        iconSet = iconSetName
    }

    fun setWeatherIconResId(resId: Int) {
        weatherIconResId = resId
    }

    /** Whether the configuration and refresh buttons are shown. */
    fun setShortLabels(visible: Boolean) {
        controlsVisible = visible
    }

    /** 0..255, applied to the texts and the icon. */
    fun setContentAlpha(alpha: Int) {
        contentAlpha = alpha
    }

    fun setWidgetClickIntent(intent: PendingIntent?) {
        widgetClickIntent = intent
    }

    fun setTimeClickIntent(intent: PendingIntent?) {
        timeClickIntent = intent
    }

    fun setDateClickIntent(intent: PendingIntent?) {
        dateClickIntent = intent
    }

    fun setPrimaryAction(intent: PendingIntent?) {
        primaryAction = intent
    }

    fun setSecondaryAction(intent: PendingIntent?) {
        secondaryAction = intent
    }

    override fun buildRemoteViews(): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        if (!deviceTheme) {
            views.setInt(R.id.widget_background, "setBackgroundColor", 0)
            views.setImageViewResource(R.id.widget_background, backgroundResId)
            RemoteViewUtils.setImageAlpha(views, R.id.widget_background, (backgroundAlpha * 0xff).toInt())
            RemoteViewUtils.setColorFilter(views, R.id.widget_background, 0xff000000.toInt() or backgroundColor)
        }

        val clock = timeText
        if (clock != null) {
            setText(views, R.id.clock, clock)
            setText(views, R.id.ampm, amPmText)
            setText(views, R.id.date, dateText)
        } else {
            gmtText?.let {
                views.setString(R.id.clock, "setTimeZone", it)
                views.setString(R.id.ampm, "setTimeZone", it)
                views.setString(R.id.date, "setTimeZone", it)
            }
            dateFormat?.let {
                views.setCharSequence(R.id.date, "setFormat12Hour", it)
                views.setCharSequence(R.id.date, "setFormat24Hour", it)
            }
            applyTextColor(views, R.id.clock)
            applyTextColor(views, R.id.ampm)
            applyTextColor(views, R.id.date)
        }
        views.setViewVisibility(R.id.ampm, if (amPmVisible) View.VISIBLE else View.GONE)
        timeParams?.let { applyParams(views, R.id.clock, it) }
        amPmParams?.let { applyParams(views, R.id.ampm, it) }
        temperatureParams?.let { applyParams(views, R.id.temperature, it) }

        setText(views, R.id.location_name, locationTitle)
        setText(views, R.id.temperature, temperatureText)
        // INVISIBLE keeps the weather's place, so the clock does not move when weather is missing.
        val weatherVisibility = if (weatherVisible) View.VISIBLE else View.INVISIBLE
        views.setViewVisibility(R.id.temperature, weatherVisibility)
        views.setViewVisibility(R.id.weather_icon, weatherVisibility)
        if (weatherVisible && weatherIconResId != 0) {
            WidgetIconHelper.setIconSet(views, R.id.weather_icon, iconSet, weatherIconResId)
        }
        RemoteViewUtils.setImageAlpha(views, R.id.weather_icon, contentAlpha)

        val buttons = if (controlsVisible) View.VISIBLE else View.GONE
        views.setViewVisibility(R.id.btn_configuration, buttons)
        views.setViewVisibility(R.id.btn_refresh, buttons)
        primaryAction?.let { views.setOnClickPendingIntent(R.id.btn_configuration, it) }
        secondaryAction?.let { views.setOnClickPendingIntent(R.id.btn_refresh, it) }
        widgetClickIntent?.let { views.setOnClickPendingIntent(R.id.root, it) }
        timeClickIntent?.let { views.setOnClickPendingIntent(R.id.clock, it) }
        dateClickIntent?.let { views.setOnClickPendingIntent(R.id.date, it) }
        return views
    }

    private fun setText(views: RemoteViews, viewId: Int, text: String?) {
        if (text != null) views.setTextViewText(viewId, text)
        applyTextColor(views, viewId)
    }

    /** Text colour with the content alpha; the device theme keeps the layout's colours. */
    private fun applyTextColor(views: RemoteViews, viewId: Int) {
        if (deviceTheme) return
        views.setTextColor(viewId, (contentAlpha shl 24) or (textColor and 0xffffff))
    }

    private fun applyParams(views: RemoteViews, viewId: Int, params: TextLayoutParams) {
        RemoteViewUtils.setTextSize(views, viewId, params.textSize)
        views.setViewPadding(viewId, params.leftMargin, params.topPadding, 0, params.bottomPadding)
    }
}
