package yo.alarm.lib

import alarms.AlarmRepository
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import app.android.AlarmUtils
import app.core.Log2
import app.host.ActivityRegistry

/**
 * Keeps the alarm clock's states. The host hands it, at start-up, the debug mode and the
 * [eventTracker] through which alarm events (category, action, label) reach the app's analytics.
 *
 * [updateNextAlarm] schedules the next ring with the system's alarm manager: the earliest of the
 * enabled alarms and of a snoozed alarm's ring. The ring starts the main activity with
 * [ACTION_ALARM_TRIGGERED] and the alarm's id in [EXTRA_ALARM_ID], on a task of its own.
 */
object AlarmStateManager {
    /** The action MainActivity starts with when an alarm rings. */
    const val ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"
    const val EXTRA_ALARM_ID = "alarm_id"

    /** Minutes that Snooze puts a ring off by. */
    const val SNOOZE_DURATION = 10

    private const val PREFS = "alarm_state"
    private const val KEY_SNOOZE_ID = "snooze_id"
    private const val KEY_SNOOZE_TIME = "snooze_time"
    private const val TAG = "AlarmStateManager"

    @JvmStatic
    var debug = false

    /** Receives each alarm event as (category, action, label); null until the host sets it. */
    @JvmStatic
    var eventTracker: ((category: String, action: String, label: String) -> Unit)? = null

    /**
     * Schedules the next ring, or cancels the scheduled one when no alarm is on. Without the
     * exact-alarm permission the ring is scheduled inexactly (the exact-alarm guide asks for it).
     */
    @JvmStatic
    fun updateNextAlarm(context: Context) {
        val alarms = AlarmRepository.queryAlarms(context.contentResolver, null, null, null)
        var nextTime = Long.MAX_VALUE
        var nextId = -1L
        for (alarm in alarms) {
            if (!alarm.enabled) continue
            val time = alarm.alarmTime.timeInMillis
            if (time < nextTime) {
                nextTime = time
                nextId = alarm.id
            }
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val snoozeTime = prefs.getLong(KEY_SNOOZE_TIME, 0L)
        if (snoozeTime > System.currentTimeMillis() && snoozeTime < nextTime) {
            nextTime = snoozeTime
            nextId = prefs.getLong(KEY_SNOOZE_ID, -1L)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val operation = createRingIntent(context, nextId)
        if (nextTime == Long.MAX_VALUE) {
            if (debug) Log2.debug(TAG, "updateNextAlarm: no alarm")
            alarmManager.cancel(operation)
            return
        }
        if (debug) Log2.debug(TAG, "updateNextAlarm: id=$nextId, time=$nextTime")
        AlarmService.createChannel(context)
        if (AlarmUtils.canScheduleExactAlarms2(context)) {
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(nextTime, operation), operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, operation)
        }
    }

    /** The ring [alarmId] makes: it brings up the main window with the alarm action. */
    private fun createRingIntent(context: Context, alarmId: Long): PendingIntent {
        val intent = Intent(context, ActivityRegistry.getMainActivityClass())
        intent.action = ACTION_ALARM_TRIGGERED
        intent.putExtra(EXTRA_ALARM_ID, alarmId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** The ringing alarm [alarmId] rings again [SNOOZE_DURATION] minutes from now. */
    @JvmStatic
    fun snooze(context: Context, alarmId: Long) {
        val time = System.currentTimeMillis() + SNOOZE_DURATION * 60 * 1000L
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_SNOOZE_ID, alarmId)
            .putLong(KEY_SNOOZE_TIME, time)
            .apply()
        eventTracker?.invoke("alarm", "snooze", SNOOZE_DURATION.toString())
        updateNextAlarm(context)
    }

    /**
     * The ringing alarm [alarmId] is over: a one-time alarm (no repeat days) is deleted when it
     * is marked delete_after_use and switched off otherwise; then the next ring is scheduled.
     */
    @JvmStatic
    fun dismiss(context: Context, alarmId: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_SNOOZE_ID)
            .remove(KEY_SNOOZE_TIME)
            .apply()
        val alarm = findAlarm(context, alarmId)
        if (alarm != null && alarm.daysOfWeek and 0x7f == 0) {
            if (alarm.deleteAfterUse) {
                context.contentResolver.delete(alarm.uri, null, null)
            } else {
                val values = ContentValues()
                values.put("enabled", 0)
                context.contentResolver.update(alarm.uri, values, null, null)
            }
        }
        eventTracker?.invoke("alarm", "dismiss", if (alarm == null) "" else "${alarm.hour}:${alarm.minutes}")
        updateNextAlarm(context)
    }

    /** The alarm of [alarmId], or null when there is no such alarm. */
    @JvmStatic
    fun findAlarm(context: Context, alarmId: Long): AlarmRepository? =
        AlarmRepository.queryAlarms(context.contentResolver, "_id=?", arrayOf(alarmId.toString()), null).firstOrNull()
}
