/*
 * Dismisses a notification when its broadcast arrives, cancelling id 33 through
 * NotificationManager; the intent is not read, and a null context ends the call with nothing done.
 */
package yo.notification.valrefen

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import v4.Logger

class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.info("CancelValreFenNotificationReceiver", "onReceive")
        val context = context ?: return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(33)
    }
}
