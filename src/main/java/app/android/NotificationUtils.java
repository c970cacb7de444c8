/*
 * Registers a notification channel with the given id, name, description and importance, but only
 * on API 26 and above and only when no channel with that id exists yet.
 */
package app.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public abstract class NotificationUtils {
  public static void createNotificationChannel(Context context, String id, String name, String description, int importance) {
    NotificationManager notificationManager = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));

    // The SDK check comes first, so getNotificationChannel is never called below API 26.
    if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(id) == null) {
      NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
      notificationChannel.setDescription(description);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }
}
