/*
 * Builds the PendingIntent for a widget from its id, click state, location and time.
 */
package app.forecast.widget;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

public interface ForecastIntentFactory {
    PendingIntent createIntent(int widgetId, boolean isFirstClick, LocationInfo info, long time);
}
