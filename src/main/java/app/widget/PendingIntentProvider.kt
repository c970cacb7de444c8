package app.widget

import android.app.PendingIntent

/**
 * Builds the PendingIntent that a widget view fires on a click (configuration, refresh, a cell's
 * primary or secondary action). It is built when the RemoteViews are built, so the intent carries
 * the state of that moment. It may build none (a refresh button has no action while a refresh runs).
 */
interface PendingIntentProvider {
    fun build(): PendingIntent?
}
