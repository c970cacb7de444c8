/*
 * Action that starts the automatic rain check; CheckAlarmReceiver hands it to Host.startLoading,
 * whose run calls the rain notification controller.
 */
package yo.notification.rain;

import app.core.Action;

import app.startup.Host;

public final class AlarmCheckTask implements Action {
    @Override
    public void run() {
        Host.INSTANCE.getRainNotificationController().onAutomaticCheck();
    }

    AlarmCheckTask() {}
}
