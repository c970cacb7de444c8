/*
 * Base controller for home-screen widgets that show a location name, temperature and weather icon
 * from the location holder. onStart refreshes, then subscribes to the moment model's change event
 * and the widget selection controller's change event; onDispose removes both. Each of those
 * events, and each options change, calls refreshViewsIfIdle. Subclasses supply the view ids and
 * the layout, build RemoteViews through buildViews, and updateViews pushes the result to
 * AppWidgetManager for this widget's id.
 */
package app.widget3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.widget4.WidgetRenderer;

import app.startup.Host;

import v4.Logger;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;

import sizing.TextSizeCalculator;

import widget.RemoteViewUtils;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public abstract class BaseWidgetController extends WidgetController {
    /**
     * The listeners are kept as fields so that onDispose removes the same instances that onStart
     * added.
     */
    private ObjectEventListener locationChangedListener = event -> locationChangedHandler(this, (Event) event);
    private ObjectEventListener weatherChangedListener = event -> weatherChangedHandler(this, (Event) event);

    protected abstract ViewIds createViewIds();

    /**
     * Static bridges called by the listener lambdas; they only forward to the private handlers.
     */
    public static void locationChangedHandler(BaseWidgetController baseWidgetController, Event event) {
        baseWidgetController.onLocationChanged(event);
    }

    public static void weatherChangedHandler(BaseWidgetController baseWidgetController, Event event) {
        baseWidgetController.onWeatherChanged(event);
    }

    /**
     * Hook run from the constructor with the widget options bundle, and the default does nothing.
     * It runs before subclass constructors finish, so subclass fields are still unset when it is
     * called.
     */
    protected void onRestoreState(Bundle bundle) {
    }

    public BaseWidgetController(Context context, WidgetInfo widgetInfo, String name) {
        super(context, widgetInfo, name);
        onRestoreState(getWidgetOptionsBundle());
    }

    /**
     * Holds the layout view ids that buildViews writes into; each call to createViewIds in a
     * subclass returns a new, filled instance.
     */
    protected class ViewIds {
        public int background;
        public int locationName;
        public int temperature;
        public int weatherIcon;

        protected ViewIds() {
        }
    }

    private void onWeatherChanged(Event event) {
        refreshViewsIfIdle();
    }

    private void onLocationChanged(Event event) {
        refreshViewsIfIdle();
    }

    @Override // yo.widget.WidgetController
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        refreshViewsIfIdle();
    }

    @Override // yo.widget.WidgetController
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Returns early when there is no location holder or the controls are hidden; only after
        // those checks is the extra tested.
        if (this.locationHolder == null) {
            return;
        }
        if (!isShowControls()) {
            return;
        }
        // An intent without extras carries no location id and is skipped here.
        if (intent.getStringExtra("locationId") == null) {
            return;
        }
        launchApp(null, null);
    }

    /**
     * Returns null when the resolved location id has no LocationInfo in the collection, and
     * callers treat that as no update. viewWidth is in pixels and is used only to fit the
     * temperature text when textSizeMode is 1.
     */
    protected RemoteViews buildViews(int viewWidth, int layoutId) {
        String resolvedId = this.locationHolder.getLocation().getResolvedId();
        LocationInfo location = LocationInfoCollection.get(resolvedId);
        if (location == null) {
            Logger.log(getLogName(), "info is null, locationId=" + resolvedId + ", skipped");
            return null;
        }
        MomentWeather momentWeather = this.locationHolder.getMomentModel().weather;
        if (Logger.isDebug) {
            Logger.debug(getLogName(), "location name=" + location.formatTitleWithSubtitle());
        }
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), layoutId);
        ViewIds viewIds = createViewIds();
        WidgetSettings theme = getTheme();
        // Under the device theme no background is applied, so the layout's own background stays.
        if (theme.getTheme() != WidgetSettings.WidgetTheme.THEME_DEVICE) {
            WidgetRenderer.applyBackground(remoteViews, viewIds.background, getTheme(), this.locationHolder.isHomeLocation());
        }
        // The widget shows the title only; the debug log above shows the title with its subtitle.
        remoteViews.setTextViewText(viewIds.locationName, location.formatTitle());
        applyTextColor(remoteViews, viewIds.locationName);
        String temperature = WeatherUtil.formatTemperature(momentWeather, false, false);
        remoteViews.setTextViewText(viewIds.temperature, temperature);
        // Mode 1 fits the temperature text to viewWidth; other modes keep the text size set by the
        // layout.
        if (this.locationHolder.getInfo().textSizeMode == 1) {
            TextSizeCalculator textSizeCalculator = new TextSizeCalculator();
            textSizeCalculator.text = temperature;
            textSizeCalculator.width = viewWidth;
            textSizeCalculator.compute();
            RemoteViewUtils.setTextSizeDip(remoteViews, viewIds.temperature, textSizeCalculator.result());
        }
        applyTextColor(remoteViews, viewIds.temperature);
        WidgetRenderer.applyMomentIcon(remoteViews, viewIds.weatherIcon, theme.resolveIconSet(this.context), this.locationHolder.getMomentModel());
        PendingIntent launchIntent = createLaunchPendingIntent();
        // A tap on the background view fires the launch intent.
        remoteViews.setOnClickPendingIntent(viewIds.background, launchIntent);
        return remoteViews;
    }

    /**
     * Bold comes from the bold-font setting or is forced by the device theme; subclasses use this
     * to pick their layouts.
     */
    protected boolean shouldShowBold() {
        WidgetSettings theme = getTheme();
        return theme.getBoldFont() || theme.getTheme() == WidgetSettings.WidgetTheme.THEME_DEVICE;
    }

    @Override // yo.widget.WidgetController
    protected void onDispose() {
        this.locationHolder.getMomentModel().onChange.remove(this.weatherChangedListener);
        Host.INSTANCE.getWidgetSelectionController().changeEvent.remove(this.locationChangedListener);
    }

    @Override // yo.widget.WidgetController
    protected void onStart() {
        // Views are refreshed once before subscribing; later refreshes come from the events.
        refreshViewsIfIdle();
        this.locationHolder.getMomentModel().onChange.add(this.weatherChangedListener);
        Host.INSTANCE.getWidgetSelectionController().changeEvent.add(this.locationChangedListener);
    }

    @Override // yo.widget.WidgetController
    protected void updateViews() {
        // The update is skipped when there is no widget selection controller, and also when
        // createRemoteViews returns null, for example when the location is unknown.
        if (Host.INSTANCE.getWidgetSelectionController() == null) {
            return;
        }
        RemoteViews views = createRemoteViews();
        if (views == null) {
            return;
        }
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), views);
    }
}
