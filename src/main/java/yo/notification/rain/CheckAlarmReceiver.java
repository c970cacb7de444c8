/*
 * Alarm receiver that does not run the rain check directly but hands an AlarmCheckTask to
 * Host.startLoading.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.startup.Host;

import v4.Logger;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("RainCheckAlarmReceiver", "onReceiver");
        Host.INSTANCE.startLoading(new AlarmCheckTask());
    }
}
