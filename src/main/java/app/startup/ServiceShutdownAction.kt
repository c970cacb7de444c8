/*
 * Stops the ongoing notification, if there is one, and the weather download work, but only while
 * AppContext.current is null.
 */
package app.startup

import v4.AppContext

internal object ServiceShutdownAction : () -> Unit {
    override fun invoke() {
        if (AppContext.current != null) {
            return
        }

        val ongoingNotification = Host.ongoingNotificationController
        ongoingNotification?.stop()

        Host.weatherDownloadWorksController.stop()
    }
}
