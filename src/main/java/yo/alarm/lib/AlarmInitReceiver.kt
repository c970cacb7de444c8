package yo.alarm.lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.Log2

/**
 * The system's boot and time-change broadcasts: the alarm manager forgets its alarms at boot, and
 * a new time or zone moves the next ring, so AlarmStateManager schedules it again.
 */
class AlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (AlarmStateManager.debug) Log2.debug("AlarmInitReceiver", "onReceive: " + intent.action)
        AlarmStateManager.updateNextAlarm(context)
    }
}
