/*
 * First step of LandscapeInfo.ThreadInitTask: it binds landscapeInfo to the collection's main info
 * for the same id, queues a sealed copy to the task's thread controller, then subscribes to main
 * info changes. A cancelled task returns at once. Empty views throw IllegalStateException, after
 * the id and root domain are set as crash keys.
 */
package yo.lib.mp.model.landscape

import app.telemetry.CrashReporting
import yo.lib.mp.model.YoModel

internal class ThreadInitTaskDoStartAction(private val task: LandscapeInfo.ThreadInitTask, private val landscapeInfo: LandscapeInfo) : () -> Unit {

    override fun invoke() {
        if (task.isCancelled) return
        val info = LandscapeInfoCollection.get(landscapeInfo.id)
        landscapeInfo.mainInfo = info
        if (info.views.isEmpty()) {
            CrashReporting.setStringKey("id", info.id)
            CrashReporting.setStringKey("rootDomain", YoModel.rootDomain)
            throw IllegalStateException("info.views.size is empty")
        }

        // Only this copy, not mainInfo itself, goes to the other thread, and it is sealed before
        // the hand-off.
        val sentInfo = landscapeInfo.mainInfo.copy()
        val views = sentInfo.views
        if (views.isEmpty()) throw IllegalStateException("Check failed.")
        sentInfo.seal()
        task.threadController.invokeLater(ThreadInitTaskDoStartInnerAction(task, landscapeInfo, sentInfo))
        // The listener is added after the snapshot is queued, so later changes follow the initial
        // content.
        landscapeInfo.mainInfo.onChange.add(landscapeInfo.onMainInfoChange)
    }
}
