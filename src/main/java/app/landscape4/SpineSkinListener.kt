/*
 * Once a SpineLoadTask has succeeded and was not cancelled, sets the loaded skeleton's skin by
 * region and passes the object to the callback. WEST selects the "american" skin, every other
 * region "russian".
 */
package app.landscape4

import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.TaskEvent

class SpineSkinListener internal constructor(
    private val task: SpineLoadTask,
    private val builder: VillageSceneBuilder,
    private val callback: (SpineObject) -> Unit
) : ObjectEventListener<Any?> {
    fun onTaskLoaded(value: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) {
            return
        }
        // A successful task with a null obj throws IllegalStateException here.
        val data = checkNotNull(task.obj)
        if (builder.engine.regionTracker.getRegion() == RegionTracker.Region.WEST) {
            data.skeleton.setSkin("american")
        } else {
            data.skeleton.setSkin("russian")
        }
        callback(data)
    }

    /**
     * The event is cast to TaskEvent, so any other type throws ClassCastException.
     */
    public override fun onEvent(e: Any?) {
        onTaskLoaded(e as TaskEvent)
    }
}
