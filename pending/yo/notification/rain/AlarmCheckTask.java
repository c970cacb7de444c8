package yo.notification.rain;

import rs.lib.mp.task.Task2;

import app.startup.Host;

/**
 * Runs the rain notification check through the Host's controller; created only within this
 * package.
 */
public final class AlarmCheckTask implements Task2 {
    @Override
    public void run() {
        Host.INSTANCE.getRainNotificationController().check();
    }

    AlarmCheckTask() {}
}
