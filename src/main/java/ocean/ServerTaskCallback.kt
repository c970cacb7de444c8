/*
 * Handles the end of a sprite-tree download by applying the tree to the OceanLandscape2 part.
 */
package ocean

import app.core.Log2
import landscape2.SpriteTreeDownloadTask
import rs.lib.mp.task.TaskEvent

class ServerTaskCallback(
    private val task: SpriteTreeDownloadTask,
    private val part: OceanLandscape2
) : (TaskEvent) -> Unit {
    override fun invoke(event: TaskEvent) {
        Log2.i("OceanLifePart.serverTask finish")
        // The tree is used only when the task was neither cancelled nor failed; otherwise the
        // outcome is just logged.
        if (!task.isCancelled && task.error == null) {
            val tree = checkNotNull(task.spriteTree)
            part.applySpriteTree(tree)
            return
        }
        Log2.i("serverTask failed, cancelled=" + task.isCancelled + ", error=" + task.error)
    }
}
