/*
 * Holds a main-thread registry mapping each URL to the FileDownloadMasterTask downloading it. This
 * lets DownloadParams for the same URL share one download. Adding a task for a URL that is already
 * tracked replaces the earlier entry.
 */
package rs.lib.mp.file

import app.core.Clock

object DownloadTracker {
    private val tasksByUrl = HashMap<String, FileDownloadMasterTask>()

    fun getTask(url: String) : FileDownloadMasterTask? {
        Clock.mainThreadInstance.assertThread()
        return tasksByUrl[url];
    }

    fun removeTask(task: FileDownloadMasterTask) {
        Clock.mainThreadInstance.assertThread()
        val url = task.url
        tasksByUrl.remove(url)
    }

    fun addTask(task: FileDownloadMasterTask) {
        Clock.mainThreadInstance.assertThread()
        val url = task.url
        tasksByUrl[url] = task
    }
}
