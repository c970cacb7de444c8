/*
 * Decides whether the ongoing notification is shown by a foreground service or by the standalone
 * notificationController, then starts or stops whichever applies. Each public hook calls
 * updateServiceState with a foreground flag and a reason. That method works out whether the
 * notification is wanted and which path fits, switches paths when that changes, then records the
 * result in starting and fires stateEvents. The fields serviceRunning and useService hold the
 * current path. On API 31 or higher, a boot start that fails with a retryable error asks the
 * receiver to schedule a retry alarm.
 */
package yo.host.service

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT

import androidx.core.content.ContextCompat

import app.core.ActivityProvider
import app.core.Log2

import errors.ServiceStartErrors

import app.flags.AppBuildInfo

import app.options.NotificationOptions

import app.android.DeviceUtils

import rs.lib.mp.event.EventDispatcher

import app.startup.Host

import app.telemetry.CrashReporting

import v4.AdManager
import v4.AppContext
import v4.Logger

import yo.lib.mp.model.YoModel

class OngoingNotificationServiceController : common.Analytics() {
    /**
     * Last computed "notification wanted" value, exposed through isStarting.
     */
    private var starting: Boolean = false
    /**
     * Set by this class when it asks for a start or stop; it does not confirm that the service
     * actually runs.
     */
    private var serviceRunning = false
    /**
     * Set only by onServiceStartFailed, and nothing in this class resets it. Afterwards every
     * foreground update on API 34 or higher also picks the standalone path.
     */
    private var lastStartFailed = false
    /**
     * Starting mode: the service path below API 34, the standalone path from API 34 on.
     */
    private var useService = SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    val stateEvents = EventDispatcher()

    private fun startService() {
        // serviceRunning is set before the start call, so a start that throws leaves it true
        // until the caller resets it.
        if (serviceRunning) return
        serviceRunning = true
        val context = ActivityProvider.ActivityContext.getContext()
        // The flag stays true here, so later calls return early instead of asking for a second
        // start.
        if (OngoingNotificationService.running) {
            Log2.logTagged("OngoingNotifications",
                "OngoingNotificationService is already running")
            return
        }
        val intent =  Intent(context, OngoingNotificationService::class.java)
        ContextCompat.startForegroundService(context, intent)
    }

    private fun startServiceForReason(reason: String) {
        val context = ActivityProvider.ActivityContext.getContext()
        val isBootOrAlarm = "boot" == reason || "alarm" == reason
        // From API 31, starting a foreground service from the background can throw
        // IllegalStateException, so boot and alarm starts are guarded.
        if (SDK_INT >= 31 && isBootOrAlarm) {
            Logger.logTagged("OngoingNotifications", "starting service, bootOrAlarm")
            try {
                startService()
                if ("alarm" == reason) {
                    // A successful alarm start is also reported as a non-fatal exception, so it
                    // can be counted.
                    CrashReporting.recordException(RuntimeException("Successfully started service from alarm"))
                }
            } catch (e: IllegalStateException) {
                Log2.logException(e)
                if ("alarm" == reason) {
                    CrashReporting.recordException(RuntimeException("Problem starting service from alarm"))
                } else {
                    CrashReporting.recordException(e)
                    // Only a failed boot start schedules a retry. A failed alarm start does not
                    // schedule another, so retries never loop.
                    if (ServiceStartErrors.isRetryable(e)) {
                        OngoingNotificationServiceReceiver.scheduleAlarm(context)
                    }
                }
                // Clears the flag that startService set before it threw, so a later update can try
                // to start again.
                serviceRunning = false
                starting = false
                return
            }
        } else {
            Logger.logTagged("OngoingNotifications", "starting service, regular")
            startService()
        }
    }

    private fun stopServiceNow() {
        Logger.log("stopping service")
        if (!serviceRunning) return
        serviceRunning = false
        val context = ActivityProvider.ActivityContext.getContext()
        context.stopService(Intent(context, OngoingNotificationService::class.java))
    }

    /**
     * Process all the conditions against to which we decide to run the service, or the standalone notification
     */
    private fun updateServiceState(inForeground: Boolean, reason: String) {
        val host = Host
        val notificationController = host.notificationController
        checkNotNull(notificationController)
        // The notification is wanted only if the user is not pro, options are unloaded or enable
        // it, there is no restriction, device notifications are on, and the build allows it.
        val b = (!AdManager.isPro && (!YoModel.options.isLoaded
                || NotificationOptions.isEnable) && AppContext.restriction == null && DeviceUtils.areNotificationsEnabled(
                ActivityProvider.ActivityContext.getContext()) && AppBuildInfo.ongoingNotificationAllowed)
        val sdkInt = SDK_INT
        Log2.logTagged("OngoingNotifications", "updateServiceState: reason=$reason, isStarting=$b, optionsLoaded=${YoModel.options.isLoaded}, isLastServiceStartUnexpectedFailure=$lastStartFailed, isInForeground=$inForeground")
        val context = ActivityProvider.ActivityContext.getContext()
        // Service unless API > 30, and either API > 33 or in background, and also a start failed
        // earlier, the app is in background, or location permission is missing. API 33 in
        // foreground gives service. API 34 in background gives standalone.
        val toService = !(sdkInt > Build.VERSION_CODES.R && (sdkInt > Build.VERSION_CODES.TIRAMISU || !inForeground) && (lastStartFailed
                || !inForeground
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)))
        // The standalone path needs the host loaded, so loading runs first and the same call
        // repeats with the same arguments. Returning here skips the update of starting and
        // stateEvents until then.
        if (!toService && !host.isHostLoaded()) {
            host.startLoading { updateServiceState(inForeground, reason) }
            return
        }
        val wasService = useService
        if (wasService != toService) {
            Log2.log("isService switch, toService=$toService")
            // The old path is stopped before the new one starts, so the notification is never
            // shown twice.
            if (toService) {
                if (notificationController.isRunning) notificationController.stop()
                if (b) startServiceForReason(reason)
            } else {
                stopServiceNow()
                if (b) notificationController.start()
            }
            useService = toService
        } else {
            Log2.log("updating, isService=$wasService, b=$b, reason=$reason")
            if (useService) {
                updateService(b, reason)
            } else {
                if (sdkInt < Build.VERSION_CODES.O) {
                    context.stopService(Intent(context, OngoingNotificationService::class.java))
                } else {
                    updateStandalone2(b)
                }
            }
        }
        // This runs after every update that is not deferred, so listeners woken by stateEvents
        // read the fresh isStarting.
        starting = b
        stateEvents.dispatch(null)
    }

    private fun updateService(b: Boolean, reason: String) {
        // Does nothing when the service state already matches the wanted state.
        if (serviceRunning == b) return
        if (b) {
            startServiceForReason(reason)
        } else {
            // Stopping also ends any standalone notification, so nothing is left showing.
            val controller = Host.notificationController
            if (controller != null) {
                if (controller.isRunning) controller.stop()
            }
            stopServiceNow()
        }
    }

    private fun updateStandalone2(b: Boolean) {
        val controller = Host.notificationController
        checkNotNull(controller)
        Log2.log("updateStandalone(), b=$b, controller.isRunning=" + controller.isRunning)
        if (controller.isRunning == b) {
            // When the notification is already up, its content is refreshed rather than restarted.
            if (b) controller.refreshNotification()
            return
        }
        if (b) controller.start() else controller.stop()
    }

    /** Ends the ongoing notification, whether shown by the service or standalone. */
    fun stop() {
        val controller = Host.notificationController
        if (controller != null && controller.isRunning) controller.stop()
        // useService stays as it is, so the next update keeps the same path.
        stopServiceNow()
    }

    override fun onActivityStateChanged() {
        // Activity changes count as foreground. Host events and failed starts count as background.
        updateServiceState(true, "activity")
    }

    val isStarting: Boolean
        get() = starting

    fun onBootCompleted() {
        Log2.log("OngoingNotificationServiceController.onBootCompleted()")
        updateServiceState(true, "boot")
    }

    fun onHostEvent() {
        updateServiceState(false, "host")
    }

    fun onOptionsUpdated() {
        onOptionsChanged()
    }

    fun onOptionsChanged() {
        updateServiceState(true, "options")
    }

    fun onPermissionChanged() {
        updateServiceState(true, "permission")
    }

    fun onServiceStartFailed() {
        lastStartFailed = true
        updateServiceState(false, "serviceStartFailedUnexpectedly")
    }

    fun onStartServiceAlarm() {
        Log2.logTagged("OngoingNotifications", "onStartServiceAlarm")
        updateServiceState(true, "alarm")
    }
}
