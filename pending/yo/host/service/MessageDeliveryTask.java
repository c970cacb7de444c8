package yo.host.service;

import rs.lib.mp.task.Task2;

/**
 * Second stage, run once the host is ready; it only forwards the stored service and message.
 */
class MessageDeliveryTask implements Task2 {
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
