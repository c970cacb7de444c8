/*
 * Callback run by the startup gate; it hands the service and message held by its dispatch task to
 * YoFirebaseMessagingService.deliverMessage.
 */
package yo.host.service;

import app.core.ReadyCallback;

class MessageDeliveryTask implements ReadyCallback {
    final MessageDispatchTask dispatchTask;

    MessageDeliveryTask(MessageDispatchTask messageDispatchTask) {
        this.dispatchTask = messageDispatchTask;
    }

    @Override
    public void run() {
        MessageDispatchTask task = this.dispatchTask;
        YoFirebaseMessagingService.deliverMessage(task.service, task.message);
    }
}
