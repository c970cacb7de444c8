package yo.alarm.lib

import alarms.AlarmRepository
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import i18n.Strings
import yo.app.R

/**
 * The alarm clock's ringing side. The host sets [debug] at start-up from the app's debug mode, so
 * the alarm parts log in detail in debug builds only. While an alarm rings it shows a notification
 * on the "alarms" channel (the channel the alarm clock guide checks), made here.
 */
object AlarmService {
    const val CHANNEL_ID = "alarms"
    private const val NOTIFICATION_ID = 0x7a1a

    @JvmStatic
    var debug = false

    /** Makes the "alarms" notification channel, once. */
    @JvmStatic
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, Strings.get("Alarm Clock"), NotificationManager.IMPORTANCE_HIGH)
        channel.setSound(null, null)
        manager.createNotificationChannel(channel)
    }

    /** The notification of the ringing [alarm] (null when it is no longer in the table). */
    @JvmStatic
    fun showRinging(context: Context, alarm: AlarmRepository?) {
        createChannel(context)
        val text = if (alarm == null) "" else String.format("%d:%02d", alarm.hour, alarm.minutes)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_alarm_small)
            .setContentTitle(Strings.get("Alarm Clock"))
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    @JvmStatic
    fun hideRinging(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }
}
