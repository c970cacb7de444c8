/*
 * Broadcast receiver that logs the call and cancels this app's notification with id 32, which has
 * no tag.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import v4.Logger;

public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("CancelNotificationReceiver", "onReceive");
        NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id alone, so it matches only a notification posted with id 32 and no tag.
        nmgr.cancel(32);
    }
}
