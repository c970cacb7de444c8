/*
 * Loads remote config defaults from XML and then, when needed, downloads fresh values. Both steps
 * are added to this composite task as successive children.
 */
package yo.lib.mp.model

import app.flags.ResourceLocator
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class RemoteConfigLoadTask(private val defaultsXmlLocator: ResourceLocator) : CompositeTask() {
    override fun doInit() {
        val remoteConfig = YoModel.remoteConfig.service
        // Enabling follows the debug flag.
        remoteConfig.setEnabled(DebugFlags.isDebug)
        add(remoteConfig.loadXml(defaultsXmlLocator), true, "successive")

        if (!YoModel.remoteConfig.isDownloadRequired()) return

        val downloadTask = YoModel.remoteConfig.createDownloadTask()

        // With no earlier download the wrapper gets 3000 ms; otherwise it gets 0 and no timeout
        // callback is attached.
        val delay = if (YoModel.remoteConfig.wasDownloaded) 0L else 3_000L

        val timeoutTask = DelayedTask(delay, downloadTask)
        if (delay != 0L) {
            timeoutTask.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    if (timeoutTask.timedOut) Log2.log("RemoteConfigDownloadTask timeout")
                }
            }
        }

        add(timeoutTask, true, "successive")
    }
}
