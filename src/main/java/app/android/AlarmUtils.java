package app.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public abstract class AlarmUtils {
   /**
    * Below API 31 exact alarms need no runtime grant, so the answer is true without querying the
    * AlarmManager.
    */
   public static boolean canScheduleExactAlarms2(Context context) {
    // canScheduleExactAlarms() returns whether certain user-controlled permission is granted.
    // It is only relevant for API >= 31.
    return Build.VERSION.SDK_INT < 31 || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
        .canScheduleExactAlarms();
  }

  /**
   * Sets an exact alarm that delivers its intent even if the device is currently in
   * doze and idle.
   */
   public static void setExactWhileIdle(Context context, long triggerAtMs, PendingIntent pendingIntent) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time is reached.
    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
  }

  /**
   * Sets an alarm that can be delivered while the device is idle.
   *
   * <p>From API 31 on an inexact idle alarm is set, below that an exact one.
   *
   * @param context Context
   * @param triggerAtMs Alarm trigger time in ms
   * @param pendingIntent what to do
   */
   public static void setAlarmWhileIdle(Context context, long triggerAtMs, PendingIntent pendingIntent) {
    AlarmManager alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
    // From API 31 exact alarms depend on a user-granted permission, so the inexact idle variant is
    // used there.
    if (Build.VERSION.SDK_INT >= 31) {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
    } else {
      setExactWhileIdle(context, triggerAtMs, pendingIntent);
    }
  }
}
