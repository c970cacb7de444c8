/*
 * Same createIntent contract: a PendingIntent built from widget id, click flag, location and time.
 */
package app.forecast.widget;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

public interface ItemIntentSource {
    PendingIntent createIntent(int widgetId, boolean isFirstClick, LocationInfo info, long time);
}
