/*
 * Once a sprite tree finishes loading, this callback binds its textures: the main batch gets
 * rhomb_classic, and the two stroke batches get rope1 and rope2 as mappers.
 */
package app.grandpa

import rs.lib.mp.pixi.RenderBatch
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.StrokeBatch
import rs.lib.mp.task.TaskEvent

internal class RopeSetupCallback(
    private val task: SpriteTreeDiskLoadTask,
    private val batch: RenderBatch,
    private val rope1Batch: StrokeBatch,
    private val rope2Batch: StrokeBatch
) : Function1<TaskEvent, Unit> {
    /**
     * Ignores the event's contents and reads the loaded tree from the task.
     */
    override fun invoke(e: TaskEvent) {
        val tree = this.task.getSpriteTree()
        this.batch.texture = tree.getTexture("rhomb_classic")
        this.rope1Batch.mapper = tree.getTexture("rope1")
        this.rope2Batch.mapper = tree.getTexture("rope2")
    }
}
