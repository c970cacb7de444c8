/*
 * When its SpineLoadTask succeeds, is not cancelled and holds an object, schedules through the
 * engine's threadController the creation of a hidden "splash" SpineActor playing "animation". The
 * actor is added to the builder's container only if one exists when the scheduled block runs;
 * otherwise it is dropped.
 */
package app.landscape4

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

import app.spine.SpineActor

internal class SplashAnimationStarter(
    private val task: SpineLoadTask,
    private val builder: VillageSceneBuilder
) : (TaskEvent) -> Unit {
    override fun invoke(it: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) {
            return
        }

        val data = task.obj ?: return
        builder.engine.threadController.execute {
            data.isPlaying = true
            data.setDefaultMix(0f)
            val actor = SpineActor(builder.stage, data)
            actor.name = "splash"
            actor.animationName = "animation"
            actor.isZOrderUpdateEnabled = true
            actor.scale = 0.78124994f
            actor.isVisible = false
            actor.updateHitRect()
            builder.container?.addChild(actor)
        }
    }
}
