/*
 * Widget controller for the nano layout. Like the mini controller, it refreshes on orientation
 * callbacks from Host and builds RemoteViews for each reported size on API 31 and later, or for
 * one orientation-based size otherwise. Here the height also picks the layout: at 68 or more a 58
 * layout variant is used. The bold setting and the device theme then choose among the plain, bold
 * and device-theme forms. The orientation listener added in the constructor is removed in
 * onDispose before the base cleanup runs.
 */
package app.widget3;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import app.widget.WidgetOptions;
import app.widget.clock.NotificationLayoutConfig;

import app.android.DimenUtils;

import app.startup.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.app.R;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class NanoWidgetController extends BaseWidgetController {
    private final Host.OrientationListener themeChangeListener;

    public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "NanoWidgetController");
        // Registered through addOrientationListener; the boolean it receives is ignored, and every
        // callback triggers a refresh.
        this.themeChangeListener = value -> NanoWidgetController.this.onThemeChanged(value);
        Host.INSTANCE.addOrientationListener(this.themeChangeListener);
    }

    private void onThemeChanged(boolean value) {
        refreshViewsIfIdle();
    }

    @Override // app.widget3.BaseWidgetController
    protected BaseWidgetController.ViewIds createViewIds() {
        BaseWidgetController.ViewIds viewIds = new BaseWidgetController.ViewIds();
        viewIds.background = R.id.widget_background;
        viewIds.locationName = R.id.location_name;
        viewIds.temperature = R.id.temperature;
        viewIds.weatherIcon = R.id.weather_icon;
        return viewIds;
    }

    /**
     * Worked cases: height 70 with bold off and no device theme gives nano_widget_layout_58.
     * Height 40 under the device theme forces bold and gives nano_widget_layout_device_theme.
     * Height 68 under the device theme gives nano_widget_layout_58_device_theme.
     */
    protected int getLayoutId(int viewHeight) {
        boolean isTall = viewHeight >= 68;
        int layoutId = R.layout.nano_widget_layout;
        if (createViewIds() != null && isTall) {
            layoutId = R.layout.nano_widget_layout_58;
        }
        if (shouldShowBold()) {
            int boldLayoutId = R.layout.nano_widget_layout_bold;
            if (getTheme().getTheme() == WidgetSettings.WidgetTheme.THEME_DEVICE) {
                boldLayoutId = R.layout.nano_widget_layout_device_theme;
            }
            // Tall bold layouts split by theme into the 58 device-theme and 58 bold variants;
            // short ones return boldLayoutId.
            return (createViewIds() == null || !isTall) ? boldLayoutId : getTheme().getTheme() == WidgetSettings.WidgetTheme.THEME_DEVICE ? R.layout.nano_widget_layout_58_device_theme : R.layout.nano_widget_layout_58_bold;
        }
        return layoutId;
    }

    @Override // yo.widget.WidgetController
    public RemoteViews createRemoteViews() {
        Bundle widgetOptionsBundle = getWidgetOptionsBundle();
        WidgetOptions widgetOptions = new WidgetOptions(widgetOptionsBundle);
        List<SizeF> sizes = widgetOptions.getSizes();
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map map = new HashMap<>();
            for (SizeF size : sizes) {
                // Width is converted from dp to pixels, but height is only rounded and compared
                // against 68 in its reported units.
                RemoteViews views = buildViews(Math.round(DimenUtils.dpToPxFloat(this.context, size.getWidth())), getLayoutId(Math.round(size.getHeight())));
                // One missing location aborts the whole set and returns null, so no update is
                // pushed.
                if (views == null) {
                    return null;
                }
                // Device-theme views are nested inside an empty_layout wrapper before they are
                // stored.
                if (getTheme().getTheme() == WidgetSettings.WidgetTheme.THEME_DEVICE) {
                    RemoteViews wrapperViews = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                    wrapperViews.addView(R.id.empty_layout_root, views);
                    views = wrapperViews;
                }
                map.put(size, views);
            }
            return NotificationLayoutConfig.createResponsiveViews(map);
        }
        int orientation = this.context.getResources().getConfiguration().orientation;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        boolean isPortrait = orientation == 1;
        int width = DimenUtils.dpToPx(this.context, isPortrait ? widgetOptions.minWidth : widgetOptions.maxWidth);
        // Height follows the same rule as width: minHeight in portrait and maxHeight in landscape,
        // passed unconverted to getLayoutId.
        return buildViews(width, getLayoutId(isPortrait ? widgetOptions.minHeight : widgetOptions.maxHeight));
    }

    @Override // app.widget3.BaseWidgetController, yo.widget.WidgetController
    protected void onDispose() {
        // Unregisters from Host first, then lets the base class remove its event listeners.
        Host.INSTANCE.removeOrientationListener(this.themeChangeListener);
        super.onDispose();
    }
}
