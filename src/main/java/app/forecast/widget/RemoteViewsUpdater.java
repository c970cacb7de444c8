/*
 * Single hook for writing changes into a supplied RemoteViews object.
 */
package app.forecast.widget;

import android.widget.RemoteViews;

public interface RemoteViewsUpdater {
    void updateViews(RemoteViews views);
}
