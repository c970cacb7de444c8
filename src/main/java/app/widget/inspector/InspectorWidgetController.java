/*
 * Renders a home-screen widget that shows detailed current weather for one location as
 * RemoteViews. The constructor registers an orientation listener, onStart adds the moment-model
 * and widget-selection listeners and starts the time updater, and onDispose removes all three and
 * stops the updater. Every listener and the options callback call refreshViewsIfIdle, while
 * updateViews pushes the result of createRemoteViews to AppWidgetManager. createRemoteViews turns
 * the widget's size options into pixels, building either one layout or, on API 31+, one layout per
 * reported size. buildRemoteViews picks a layout variant, fills the weather text, auto-sizes the
 * temperature and finally attaches click intents.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import app.android.DimenUtils;
import app.android.PendingIntents;
import app.startup.Host;
import app.startup.MomentChangeEvent;
import app.widget.WidgetOptions;
import app.widget.WidgetTimeUpdater;
import app.widget.clock.NotificationLayoutConfig;
import app.widget4.WidgetRenderer;

import clockwidget.ClockTextSizeCalculator;
import clockwidget.TextLayoutParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DebugFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;

import v4.Logger;

import widget.RemoteViewUtils;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelUtil;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;

import app.image.Checks;

public class InspectorWidgetController extends WidgetController {
    /**
     * Created in the constructor, started in onStart, stopped and set to null in onDispose, so
     * views must not be built after disposal because addClickIntents calls update on it.
     */
    private WidgetTimeUpdater widgetHelper;
    /**
     * Registered with Host in the constructor and removed in onDispose; the direction flag it
     * receives is ignored by onSettingsChanged.
     */
    private final Host.OrientationListener settingsListener =
            (givenIsRtl) -> onSettingsChanged(givenIsRtl);
    /**
     * Attached to the moment model's onChange in onStart and detached in onDispose.
     */
    private ObjectEventListener modelChangeListener = (givenValue) ->
            onModelChanged((Event) givenValue);
    /**
     * Subscribed to the widget-selection controller's change event; the event is handled as a
     * MomentChangeEvent in onLocationChanged.
     */
    private ObjectEventListener weatherEventListener = (givenValue) ->
            onLocationChanged((Event) givenValue);

    public InspectorWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "InspectorWidgetController");
        widgetHelper = new WidgetTimeUpdater(this);
        Host.INSTANCE.addOrientationListener(settingsListener);
    }

    /**
     * Wires the root tap to launch the app, the configuration button to the configuration activity
     * and the refresh control, and lets the time updater write into the same views.
     */
    private RemoteViews addClickIntents(RemoteViews views) {
        Context context = this.context;
        PendingIntent clickIntent = createLaunchPendingIntent();
        views.setOnClickPendingIntent(R.id.root, clickIntent);

        widgetHelper.update(views);

        // A fresh request code per build keeps this PendingIntent distinct, because with
        // FLAG_UPDATE_CURRENT an equal intent under the same code would reuse the existing
        // PendingIntent.
        requestCounter++;
        Intent intent = createLaunchIntent(InspectorWidgetConfigurationActivity.class);
        PendingIntent intentPendingIntent =
                PendingIntents.getActivityPendingIntent(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_configuration, intentPendingIntent);

        setRefreshClickIntent(views);

        return views;
    }

    /**
     * Returns null when no LocationInfo exists for the resolved location id, and updateViews then
     * skips the update.
     */
    private RemoteViews buildRemoteViews(int widthPx, int heightPx) {
        if (Build.VERSION.SDK_INT >= 31 && widthPx > 0) {
            // leave room for the system widget corner radius
            widthPx -= this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
        }
        int layout = R.layout.inspector_widget_layout;
        int heightDp = DimenUtils.pxToDp(this.context, heightPx);
        // 145 dp is the cut-off for the taller _145 layout family.
        boolean sizeLargeEnough = heightDp >= 145;
        RemoteViews views;
        // A height of 0 means the size is unknown, so the base layout is kept with no margins or
        // line4 handling.
        if (heightPx > 0) {
            WidgetSettings theme = getTheme();
            boolean isBoldFont = theme.getBoldFont();
            // Precedence is base, then bold, then device theme, so a device-themed widget ignores
            // the bold setting.
            if (isBoldFont) {
                layout = R.layout.inspector_widget_layout_bold;
            }
            boolean isDeviceTheme = theme.getTheme() == WidgetSettings.WidgetTheme.THEME_DEVICE;
            if (isDeviceTheme) {
                layout = R.layout.inspector_widget_layout;
            }
            if (sizeLargeEnough) {
                layout = R.layout.inspector_widget_layout_145;
                if (isBoldFont) {
                    layout = R.layout.inspector_widget_layout_145_bold;
                }
                if (isDeviceTheme) {
                    layout = R.layout.inspector_widget_layout_145_device_theme;
                }
            }
            views = new RemoteViews(this.context.getPackageName(), layout);
            if (android.os.Build.VERSION.SDK_INT >= 31 && widthPx > 0) {
                int radius = this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
                // inset the content by half of the system corner radius
                RemoteViewUtils.setViewMargin(views, R.id.container, radius / 2f);
                RemoteViewUtils.setViewMargin(views, R.id.buttons_container, radius / 2f);
                // The buttons row's top margin is then set to a quarter of the radius in pixels
                // (unit 0), e.g. radius 16 px gives 8 px insets and a 4 px top margin.
                views.setViewLayoutMargin(R.id.buttons_container, RemoteViews.MARGIN_TOP, radius / 4f, 0);

            }
            // line4 shows only above the threshold: at 150 dp the large layout needs more than 160
            // dp, so it hides, while at 130 dp the small layout needs more than 125 dp, so it
            // shows.
            int hideLine4ThresholdLowRes = sizeLargeEnough ? 160 : 125;
            boolean isHighRes = heightDp > hideLine4ThresholdLowRes;
            views.setViewVisibility(R.id.line4, isHighRes ? View.VISIBLE : View.GONE);
        } else {
            views = new RemoteViews(this.context.getPackageName(), layout);
        }

        // Device-themed layouts keep their own background.
        if(getTheme().getTheme() != WidgetSettings.WidgetTheme.THEME_DEVICE) {
            WidgetRenderer.applyBackground(views, R.id.widget_background, getTheme(), locationHolder.isHomeLocation());
        }
        String locationId = locationHolder.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.get(locationId);
        if (info == null) {
            Logger.log("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }

        MomentModel momentModel = locationHolder.getMomentModel();
        MomentWeather w = momentModel.weather;
        setText(views, R.id.location_name, info.formatTitle());
        String temperatureText = WeatherUtil.formatTemperature(w, false, false);
        setText(views, R.id.temperature, temperatureText);

        if (heightPx > 0) {
            // auto-size temperature
            ClockTextSizeCalculator sizeCalculator = new ClockTextSizeCalculator(this.context);

            int maxTempHeightPx = DimenUtils.dpToPx(this.context, 56);
            int maxTempPaddingVertical = Math.round(DimenUtils.dpToPxFloat(this.context, 7.5f));
            int minTempPaddingHorizontal = DimenUtils.dpToPx(this.context, 2);
            // The temperature may use a third of the width, or 0.4 in the large layout.
            float sizeBudgetRatio = 0.33333333f;
            if (sizeLargeEnough) {
                maxTempPaddingVertical = DimenUtils.dpToPx(this.context, 3);
                minTempPaddingHorizontal = DimenUtils.dpToPx(this.context, 4);
                sizeBudgetRatio = 0.4f;
            }

            // At 2x density with widthPx 300 the small layout gets round(100) - 2*4 = 92 px and
            // the large one round(120) - 2*8 = 104 px; a negative result is clamped to 0.
            int maxTempWidthPx = Math.round(widthPx * sizeBudgetRatio) - minTempPaddingHorizontal * 2;
            if (maxTempWidthPx < 0) maxTempWidthPx = 0;
            // The calculator fits the text into that width and the 56 dp height, returning a text
            // size and top/bottom padding that are applied to the temperature view.
            TextLayoutParams layoutParams = sizeCalculator.calculate(maxTempWidthPx, maxTempHeightPx, temperatureText, maxTempPaddingVertical);
            RemoteViewUtils.setTextSize(views, R.id.temperature, layoutParams.textSize);
            views.setViewPadding(R.id.temperature, 0, layoutParams.topPadding, 0, layoutParams.bottomPadding);
        }

        WidgetRenderer.applyMomentIcon(views, R.id.weather_icon, getTheme().resolveIconSet(context), locationHolder.getMomentModel());
        String windSpeedText = WeatherUtil.formatWindSpeed(w);
        DebugFlags debugFlags = DebugFlags.instance;
        setText(views, R.id.wind_speed, windSpeedText);
        String windDirectionText = WeatherUtil.formatWindDirection(w);
        setText(views, R.id.wind_direction, windDirectionText);
        String descriptionText = WeatherUtil.formatDescription(w);
        setText(views, R.id.description, descriptionText);
        setPressureText(views, R.id.pressure);
        String feelsLikeText = WeatherUtil.formatFeelsLike(w);
        setText(views, R.id.feels_like, feelsLikeText);
        String humidityText = WeatherUtil.formatHumidity(w);
        setText(views, R.id.humidity, humidityText);
        String updateTimeStr = WeatherUtil.formatUpdateTime(w, momentModel.moment.isLive());
        setText(views, R.id.update_time, updateTimeStr);
        String dewPointText = WeatherUtil.formatDewPoint(w);
        setText(views, R.id.dew_point, dewPointText);
        String sunriseText = MomentModelUtil.formatSunrise(momentModel);
        setText(views, R.id.sunrise, sunriseText);
        String sunsetText = MomentModelUtil.formatSunset(momentModel);
        setText(views, R.id.sunset, sunsetText);
        WidgetInfo widgetInfo = getTheme().getWidget(getWidgetId());
        // Control visibility is changed only when the theme knows this widget id.
        if (widgetInfo != null) {
            RemoteViewUtils.setVisibility(views, R.id.buttons_container, widgetInfo.isShowControls());
        }
        WidgetRenderer.applyConfigButtons(views, getTheme(), refreshing);
        // The configuration view appears only below API 31.
        RemoteViewUtils.setVisibility(views, R.id.configuration, android.os.Build.VERSION.SDK_INT < 31);
        return addClickIntents(views);
    }

    private void onSettingsChanged(boolean isRtl) {
        refreshViewsIfIdle();
    }

    private void onModelChanged(Event e) {
        refreshViewsIfIdle();
    }

    /**
     * When the event's widgetName matches this location's id or its resolved id, the event moment
     * is copied into the model, which is invalidated and reapplied; the views are refreshed in
     * every case.
     */
    private void onLocationChanged(Event e) {
        MomentChangeEvent event = (MomentChangeEvent) e;
        if (Checks.matches(locationHolder.getLocation().getId(), event.widgetName) || Checks.matches(locationHolder.getLocation().getResolvedId(), event.widgetName)) {
            MomentModel model = locationHolder.getMomentModel();
            model.moment.assign(event.moment);
            model.invalidateAll();
            model.apply();
        }
        refreshViewsIfIdle();

    }

    @Override
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        refreshViewsIfIdle();
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (locationHolder == null) return;
        // The app is launched only if a holder exists, controls are shown and the intent carries a
        // locationId extra.
        if (!isShowControls()) return;
        Bundle extras = i.getExtras();
        String locationId = extras.getString("locationId");
        if (locationId == null) return;
        launchApp(null, null);
    }

    @Override
    public RemoteViews createRemoteViews() {
        boolean debug = Logger.enabled;

        Bundle options = getWidgetOptionsBundle();
        WidgetOptions sizes = new WidgetOptions(options);
        int orientation = this.context.getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int heightDp = isPortrait ? sizes.maxHeight : sizes.minHeight;
        int widthDp = isPortrait ? sizes.minWidth : sizes.maxWidth;

        int heightPx = DimenUtils.dpToPx(this.context, heightDp);
        int widthPx = DimenUtils.dpToPx(this.context, widthDp);

        List<SizeF> sizeList = sizes.getSizes();
        // Below API 31, or without a size list, a single layout is built from the
        // orientation-based size.
        if (android.os.Build.VERSION.SDK_INT < 31 || sizeList == null || sizeList.isEmpty()) {
            return buildRemoteViews(widthPx, heightPx);
        }
        Map<SizeF, RemoteViews> map = new HashMap<>();
        // Each reported dp size is converted to pixels and rendered separately, and the map ties
        // each size to its views.
        for (SizeF sizeDp : sizeList) {
            int w = Math.round(DimenUtils.dpToPxFloat(this.context, sizeDp.getWidth()));
            int h = Math.round(DimenUtils.dpToPxFloat(this.context, sizeDp.getHeight()));
            RemoteViews views = buildRemoteViews(w, h);
            // With the device theme each layout is nested under the root of empty_layout.
            if(getTheme().getTheme() == WidgetSettings.WidgetTheme.THEME_DEVICE) {
                RemoteViews wrapper = new RemoteViews(context.getPackageName(), R.layout.empty_layout);
                wrapper.addView(R.id.empty_layout_root, views);
                views = wrapper;
            }
            map.put(sizeDp, views);
        }
        return NotificationLayoutConfig.createSizedLayout(map);
    }

    @Override
    protected void onDispose() {
        widgetHelper.stop();
        widgetHelper = null;
        locationHolder.getMomentModel().onChange.removeListener(modelChangeListener);
        Host.INSTANCE.getWidgetSelectionController().changeEvent.removeListener(weatherEventListener);
        Host.INSTANCE.removeOrientationListener(settingsListener);
    }

    @Override
    protected void onStart() {
        // The views are refreshed once before the listeners are attached and the updater starts.
        refreshViewsIfIdle();
        locationHolder.getMomentModel().onChange.addListener(modelChangeListener);
        Host.INSTANCE.getWidgetSelectionController().changeEvent.addListener(weatherEventListener);
        widgetHelper.start();
    }

    @Override
    protected void updateViews() {
        RemoteViews views = createRemoteViews();
        // A null result means the location info was missing, and the widget is left unchanged.
        if (views == null) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
        manager.updateAppWidget(getWidgetId(), views);
    }

}
