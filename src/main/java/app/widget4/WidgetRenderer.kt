/*
 * Stateless helpers that write widget appearance into RemoteViews: the background image with its
 * alpha and tint, the weather icon of a moment, and the tint and alpha of the configuration and
 * refresh buttons. Each method only records RemoteViews operations; nothing here sends them to a
 * widget. The single shared WeatherIconPicker maps weather and night state to an offset, which is
 * added to WidgetIconHelper's base resource id.
 */
package app.widget4

import android.view.View
import android.widget.RemoteViews
import app.widget2.WidgetIconHelper
import widget.RemoteViewUtils
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.widget.WidgetSettings

object WidgetRenderer {
    private val iconPicker: WeatherIconPicker = WeatherIconPicker()


    @JvmStatic
    fun applyBackground(
        remoteViews: RemoteViews,
        viewId: Int,
        widgetInfos: WidgetSettings,
        hasWidgetFailure: Boolean
    ) {
        // The background color is cleared so that only the drawable, tinted below, shows.
        remoteViews.setInt(viewId, "setBackgroundColor", 0)
        remoteViews.setImageViewResource(viewId, if (widgetInfos.roundedCorners) R.drawable.small_widget_background else R.drawable.small_widget_square_background)


        var alpha: Float = widgetInfos.getBackgroundAlpha()
        var color: Int = widgetInfos.backgroundColor
        // A failure overrides the user's alpha and color with fixed values.
        if (hasWidgetFailure) {
            alpha = 0.8f
            color = 0xff117eb1.toInt()
        }

        // Alpha is scaled from 0..1 to 0..255; for example 0.8 gives 204.
        RemoteViewUtils.setImageAlpha(remoteViews, viewId, (alpha * 255).toInt())
        // OR-ing with 0xff000000 makes the tint fully opaque, so transparency comes only from the
        // image alpha.
        RemoteViewUtils.setColorFilter(remoteViews, viewId, (color or 0xff000000.toInt()))
    }

    @JvmStatic
    fun applyMomentIcon(
        remoteViews: RemoteViews,
        viewId: Int,
        iconSetId: String,
        momentModel: MomentModel
    ) {
        val weather: MomentWeather = momentModel.weather
        // INVISIBLE hides the icon but keeps its layout space when no weather is loaded or the
        // weather has expired.
        val visibility: Int =
            if ((weather.have && !weather.isExpired)) View.VISIBLE else View.INVISIBLE
        remoteViews.setViewVisibility(viewId, visibility)
        if (visibility == View.VISIBLE) {
            val nightNow = momentModel.isNight
            val resIdOffset = pickIconOffset(weather, nightNow)
            WidgetIconHelper.setIconSet(
                remoteViews,
                viewId,
                iconSetId,
                WidgetIconHelper.getIconResId() + resIdOffset
            )
        }
    }

    @JvmStatic
    fun applyConfigButtons(
        remoteViews: RemoteViews,
        widgetInfos: WidgetSettings,
        useDarkSpriteTheme: Boolean
    ) {
        val color: Int = widgetInfos.textColor
        // The device theme leaves the button colors untouched; other themes tint both buttons with
        // the text color.
        if (widgetInfos.theme !== WidgetSettings.WidgetTheme.THEME_DEVICE) {
            RemoteViewUtils.setColorFilter(remoteViews, R.id.iv_configuration, color)
            RemoteViewUtils.setColorFilter(remoteViews, R.id.iv_refresh, color)
        }
        // The dark sprite theme dims only the refresh button, to 51 of 255 (about 20% opacity).
        val alpha = if (useDarkSpriteTheme) 51 else 255
        RemoteViewUtils.setImageAlpha(remoteViews, R.id.iv_refresh, alpha)
    }

    /**
     * Returns the picker's offset as is, including -1.
     */
    fun pickIconOffset(weather: MomentWeather, nightNow: Boolean): Int {
        val nativeIconOffset: Int = iconPicker.pickNativeIconOffset(weather, nightNow)
        return if (nativeIconOffset == -1) -1 else nativeIconOffset
    }
}
