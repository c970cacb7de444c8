package widgetbuilder

import android.widget.RemoteViews
import forecast.ForecastCell
import v4.AppContext
import widget.RemoteViewUtils
import yo.app.R

/**
 * Puts the small extended clock widget together: its layout, the widget background (drawable,
 * tinted with bgColor at alpha, 0..1; the device theme keeps the layout's own), the clock
 * section's cell in the clock container and, when the widget is tall enough, the forecast's
 * views in the forecast container.
 */
class RemoteViewsBuilder {
    var backgroundRes = 0
    var bgColor = 0
    var alpha = 1f
    private var deviceTheme = false
    private var layoutId = 0
    private var views: ForecastCell? = null
    private var forecastViews: RemoteViews? = null

    fun setDeviceTheme(value: Boolean) {
        deviceTheme = value
    }

    fun setLayout(layoutId: Int) {
        this.layoutId = layoutId
    }

    fun setViews(views: ForecastCell?) {
        this.views = views
    }

    fun setForecastViews(views: RemoteViews?) {
        forecastViews = views
    }

    fun build(): RemoteViews {
        val context = AppContext.getInstance().getContext()
        val root = RemoteViews(context.packageName, layoutId)
        if (!deviceTheme) {
            if (backgroundRes != 0) root.setImageViewResource(R.id.widget_background, backgroundRes)
            RemoteViewUtils.setImageAlpha(root, R.id.widget_background, (alpha * 0xff).toInt())
            RemoteViewUtils.setColorFilter(root, R.id.widget_background, 0xff000000.toInt() or bgColor)
        }
        root.removeAllViews(R.id.clock_container)
        views?.let { root.addView(R.id.clock_container, it.buildRemoteViews()) }
        root.removeAllViews(R.id.forecast_container)
        forecastViews?.let { root.addView(R.id.forecast_container, it) }
        return root
    }
}
