package yo.notification.valrefen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.Action
import app.startup.Host
import v4.Logger

/**
 * The temperature-leap check alarm: the host is loaded first, then its controller runs the check.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.info("ValreFenCheckAlarmReceiver", "onReceive")
        Host.startLoading(Action { Host.valreFenNotificationController.onAlarm() })
    }
}
