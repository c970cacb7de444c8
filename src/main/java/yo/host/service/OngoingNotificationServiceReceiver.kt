/*
 * Receives the exact alarm that scheduleAlarm sets and forwards it to the controller as a
 * start-service alarm. scheduleAlarm fires a single broadcast about one second ahead, and only
 * when exact alarms are allowed.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.core.Log2

import app.android.AlarmUtils
import app.android.PendingIntents

import app.startup.Host

class OngoingNotificationServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log2.logTagged("OngoingNotificationServiceReceiver", "onReceive: $intent")
        if (intent == null) return
        // Other actions are ignored. If the host has no controller yet, the alarm is dropped.
        if ("yo.host.service.START" == intent.action) {
            Host.ongoingNotificationController?.onStartServiceAlarm()
        }
    }

    companion object {
        fun scheduleAlarm(context: Context) {
            val canScheduleExactAlarmsActual = AlarmUtils.canScheduleExactAlarms2(context)
            Log2.logTagged("OngoingNotificationServiceReceiver", "scheduleAlarm: canScheduleExactAlarms=$canScheduleExactAlarmsActual")
            // Without exact-alarm permission no retry is scheduled at all.
            if (!canScheduleExactAlarmsActual) return
            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            // Limits delivery to this app's own package.
            intent.setPackage(context.packageName)
            intent.action = "yo.host.service.START"
            val flags = PendingIntent.FLAG_CANCEL_CURRENT
            val pendingIntent = PendingIntents.getBroadcastPendingIntent(context, 42, intent, flags)
            // Triggers about 1000 ms after the current wall-clock time, even in idle mode.
            AlarmUtils.setExactWhileIdle(context, System.currentTimeMillis() + 1000, pendingIntent)
        }
    }
}
