/*
 * Second step of ThreadInitTask, run through the task's thread controller: it loads the sealed
 * snapshot into landscapeInfo, checks that views arrived, marks the delta as a thread copy and
 * completes the task, unless a cancel came first.
 */
package yo.lib.mp.model.landscape

internal class ThreadInitTaskDoStartInnerAction(private val task: LandscapeInfo.ThreadInitTask, private val landscapeInfo: LandscapeInfo, private val sentInfo: LandscapeInfo) : () -> Unit {
    override fun invoke() {
        if (task.isCancelled) return
        landscapeInfo.setContent(sentInfo)
        if (landscapeInfo.views.size == 0) throw IllegalStateException("Check failed.")
        landscapeInfo.delta?.isThreadCopy = true
        task.done()
    }
}
