/*
 * Foreground service that keeps the ongoing notification alive through the NotificationController
 * owned by the Host singleton. onStartCommand starts the controller when the host is loaded, picks
 * either its notification or a placeholder, and calls startForeground, adding a location service
 * type from SDK 34 only when location permissions are granted. If the host is not loaded yet, it
 * asks the host to load; on completion, handleIntent refreshes or stops the notification according
 * to NotificationOptions. The stopping and destroyed flags keep later start commands and load
 * callbacks from acting on a service that is shutting down, and the static running flag follows
 * onCreate and onDestroy.
 */
package yo.host.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.options.NotificationOptions;

import ongoing.notification.NotificationController;

import app.core.DebugFlags;

import rs.lib.mp.task.DebugTimerTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import app.startup.Host;

import v4.Logger;

import app.telemetry.CrashReporting;

public class OngoingNotificationService extends Service {
    /**
     * Set only by stopForegroundService and never cleared; after that, onStartCommand returns
     * START_NOT_STICKY without touching the controller.
     */
    private boolean stopping = false;
    /**
     * Set in onDestroy and checked by handleIntent and refreshNotification, because the host-load
     * callback can arrive after the service is gone.
     */
    private boolean destroyed;
    public static boolean logEnabled = DebugFlags.verboseLogging;
    /**
     * True from onCreate until onDestroy, so other code can check whether the service exists
     * without binding to it.
     */
    public static boolean running = false;

    /**
     * Runs as the host-load callback from onStartCommand. An UPDATE action first refreshes the
     * controller's notification, then refreshNotification applies the enabled option; a null
     * intent or any other action goes straight to that step.
     */
    private void handleIntent(Intent intent) {
        if (destroyed) {
            return;
        }
        if (intent != null) {
            String action = intent.getAction();
            if ("yo.notification.UPDATE".equals(action)) {
                this.getController().refreshNotification();
            }
        }
        this.refreshNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only by starting it; returning null refuses every bind request.
        return null;
    }

    /**
     * Finish callback of the one-minute timer in onStartCommand's failure path; it logs a second
     * crash message after the delay and ignores the event.
     */
    private static void logForegroundError(TaskEvent e) {
        CrashReporting.logMessage("Service. Error starting in foreground. 1 minute delay.");
    }

    /**
     * Does nothing once destroyed. With the option off, it stops the foreground service; otherwise
     * it starts the controller if needed and refreshes the notification.
     */
    private void refreshNotification() {
        boolean enabled = NotificationOptions.isEnable();
        if (OngoingNotificationService.logEnabled) {
            Logger.logWithTag("OngoingNotifications", "OngoingNotificationService.onHostLoad(), isNotificationEnabled=" + enabled + ",myIsDestroyed=" + this.destroyed);
        }
        if (this.destroyed) {
            return;
        }
        if (!enabled) {
            this.stopForegroundService();
            return;
        }
        // A service started before the host had loaded has not started the controller yet.
        if (!this.getController().isRunning()) this.getController().start();
        this.getController().refreshNotification();
    }

    private void stopForegroundService() {
        // This guard makes stopForeground and stopSelf run at most once per service instance.
        if (this.stopping) {
            return;
        }
        if (OngoingNotificationService.logEnabled) {
            Logger.logWithTag("OngoingNotifications", "OngoingNotificationService.doStopService(): stopping foreground service");
        }
        this.stopping = true;
        // Passing true removes the notification together with foreground state.
        this.stopForeground(true);
        this.stopSelf();
    }

    /**
     * The controller is looked up on the Host singleton on each call rather than cached in the
     * service.
     */
    NotificationController getController() {
        return Host.INSTANCE.getNotificationController();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OngoingNotificationService.running = true;
        if (OngoingNotificationService.logEnabled) {
            Logger.logWithTag("OngoingNotifications", "OngoingNotificationService.onCreate(), processId=" + android.os.Process.myPid());
        }
    }

    @Override
    public void onDestroy() {
        Logger.logFormat("OngoingNotifications", "onDestroy: stopping=%b", this.stopping);
        OngoingNotificationService.running = false;
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (OngoingNotificationService.logEnabled) {
            Logger.logWithTag("OngoingNotifications", "OngoingNotificationService.onStartCommand()" + intent);
        }
        if (this.stopping) {
            // START_NOT_STICKY
            return 2;
        }
        if (!this.getController().isRunning() && Host.INSTANCE.isHostLoaded()) {
            this.getController().start();
        }
        Host host = Host.INSTANCE;
        boolean startupFinished = host.isHostLoaded();
        // startForeground needs a notification. With the host loaded, the controller's start
        // result is used; if that is null or the host is not loaded, a placeholder notification is
        // posted instead.
        Notification notification = null;
        if (startupFinished) {
            notification = this.getController().start();
        }
        if (notification == null) {
            notification = this.getController().postPlaceholderNotification();
        }
        try {
            if (OngoingNotificationService.logEnabled) {
                Logger.logWithTag("OngoingNotifications", "OngoingNotificationService.onServiceStart(), before startForeground()");
            }
            // Below SDK 34, no service type is passed. From SDK 34, the location type is used only
            // with background location plus coarse or fine location granted (0 is
            // PERMISSION_GRANTED). Without those, the service keeps running outside the foreground
            // and that case is reported.
            if (Build.VERSION.SDK_INT < 34) {
                this.startForeground(NotificationController.notificationId, notification);
            }
            else if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0 && (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0)) {
                // 8 is the location foreground service type
                this.startForeground(NotificationController.notificationId, notification, 8);
            }
            else {
                CrashReporting.logMessage("Service. OngoingNotification is launched with NO foreground service");
            }
        }
        catch (RuntimeException e) {
            // On a RuntimeException from startForeground, the permission states are attached as
            // crash keys and the exception is recorded. The ongoing-notification controller is
            // then told, and the service stops itself and asks not to be restarted.
            Logger.logWithTag("OngoingNotifications", "OngoingNotificationService.onStartCommand(): error starting in foreground");
            CrashReporting.setIntKey("ACCESS_FINE_LOCATION", ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION"));
            CrashReporting.setIntKey("ACCESS_COARSE_LOCATION", ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION"));
            if (Build.VERSION.SDK_INT >= 34) {
                CrashReporting.setIntKey("ACCESS_BACKGROUND_LOCATION", ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION"));
            }
            CrashReporting.recordException(e);
            // Starts a 60000 ms timer whose finish callback logs a follow-up message one minute
            // after the failure.
            long dur = 60000L;
            Task2 task = new DebugTimerTask(dur);
            task.onFinishCallback = OngoingNotificationService::logForegroundError;
            task.start();
            Host.INSTANCE.getOngoingNotificationController().onServiceStartFailed();
            this.stopSelf();
            return 2;
        }
        // Loading is read again after startForeground. If the host is still not loaded, loading
        // starts and this intent is handled when it completes, which starts or stops the
        // controller according to the options.
        startupFinished = host.isHostLoaded();
        if (!startupFinished) {
            OngoingNotificationService service = this;
            host.startLoading(() -> service.handleIntent(intent));
        }
        // START_STICKY
        return 1;
    }
}
