/*
 * Runnable posted to the app executor for one received message; when run, it hands a
 * MessageDeliveryTask to Host.startupGate.runWhenReady, which then decides when the notification
 * is shown.
 */
package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import rs.lib.mp.task.Task2;

import app.startup.Host;

class MessageDispatchTask implements Runnable {
    final YoFirebaseMessagingService service;
    final RemoteMessage message;

    MessageDispatchTask(YoFirebaseMessagingService yoFirebaseMessagingService, RemoteMessage remoteMessage) {
        this.service = yoFirebaseMessagingService;
        this.message = remoteMessage;
    }

    @Override
    public void run() {
        Host.startupGate.runWhenReady(new MessageDeliveryTask(this));
    }
}
