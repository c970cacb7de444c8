/*
 * On the boot-completed broadcast, notifies Host's ongoing-notification controller, if one exists,
 * that the device has booted. Every call is logged first. A null action or any other action is
 * ignored.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import v4.Logger
import app.startup.Host

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.e("BootReceiver.onReceive()")

        val action = intent.getAction() ?: return
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            val controller = Host.ongoingNotificationController
            controller?.onBootCompleted()
        }
    }
}
