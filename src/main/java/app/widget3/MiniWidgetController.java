/*
 * Widget controller for the mini layout. It refreshes on orientation callbacks from Host and
 * builds RemoteViews either for each reported size or for a single width. On API 31 and later,
 * when the options hold sizes, each size gets its own view tree keyed by that size, and
 * NotificationLayoutConfig.createResponsiveViews combines them. Otherwise portrait uses minWidth
 * and landscape uses maxWidth. The listener added in the constructor is removed in onDispose
 * before the base cleanup runs.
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

public class MiniWidgetController extends BaseWidgetController {
    private final Host.OrientationListener themeChangeListener;

    public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MiniWidgetController");
        // Registered through addOrientationListener; the boolean it receives is ignored, and every
        // callback triggers a refresh.
        this.themeChangeListener = value -> MiniWidgetController.this.onThemeChanged(value);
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

    protected int getLayoutId() {
        if (shouldShowBold()) {
            // shouldShowBold is true under the device theme, so that theme always reaches this
            // branch and gets its own layout.
            return getTheme().getTheme() == WidgetSettings.WidgetTheme.THEME_DEVICE ? R.layout.mini_widget_layout_device_theme : R.layout.mini_widget_layout_bold;
        }
        return R.layout.mini_widget_layout;
    }

    @Override // yo.widget.WidgetController
    public RemoteViews createRemoteViews() {
        Bundle widgetOptionsBundle = getWidgetOptionsBundle();
        WidgetOptions widgetOptions = new WidgetOptions(widgetOptionsBundle);
        List<SizeF> sizes = widgetOptions.getSizes();
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map map = new HashMap<>();
            for (SizeF size : sizes) {
                // Size widths arrive in dp and are converted to rounded pixels for text fitting in
                // buildViews.
                RemoteViews views = buildViews(Math.round(DimenUtils.dpToPxFloat(this.context, size.getWidth())), getLayoutId());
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
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT: portrait sizes from minWidth and
        // landscape from maxWidth.
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == 1;
        int width = DimenUtils.dpToPx(this.context, isPortrait ? widgetOptions.minWidth : widgetOptions.maxWidth);
        return buildViews(width, getLayoutId());
    }

    @Override // app.widget3.BaseWidgetController, yo.widget.WidgetController
    protected void onDispose() {
        // Unregisters from Host first, then lets the base class remove its event listeners.
        Host.INSTANCE.removeOrientationListener(this.themeChangeListener);
        super.onDispose();
    }
}
