package appupdate

import rs.lib.mp.task.Task2

/**
 * Asks the app store about an update; on success result holds the answer.
 */
abstract class AppUpdateTask : Task2() {
    var result: UpdateInfo? = null
        private set

    fun setInfo(info: UpdateInfo) {
        result = info
    }
}
