package app.widget.clock

import android.util.SizeF
import android.widget.RemoteViews

/**
 * Builds one RemoteViews out of several laid out for different widget sizes: the launcher
 * shows the one that fits the widget's current size.
 */
object NotificationLayoutConfig {

    @JvmStatic
    fun createSizedViews(map: Map<SizeF, RemoteViews>): RemoteViews = RemoteViews(map)

    @JvmStatic
    fun createSizedLayout(map: Map<SizeF, RemoteViews>): RemoteViews = createSizedViews(map)

    @JvmStatic
    fun createResponsiveViews(map: Map<SizeF, RemoteViews>): RemoteViews = createSizedViews(map)

    @JvmStatic
    fun combine(map: Map<SizeF, RemoteViews>): RemoteViews = createSizedViews(map)
}
