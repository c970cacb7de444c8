/*
 * On a successful, uncancelled SpineLoadTask with a non-null object, schedules on the engine's
 * threadController the building of a "splash_loop" SpineActor that plays "animation" and stays
 * visible. Unlike the hidden "splash" actor, it is not hidden, and it uses a smaller scale.
 * Cancelled, failed or empty loads schedule nothing.
 */
package app.landscape4

import rs.lib.mp.pixi.DisplayObjectContainer as Container
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

import app.spine.SpineActor

internal class SplashLoopStarter(
    private val task: SpineLoadTask,
    private val builder: VillageSceneBuilder
) : (TaskEvent) -> Unit {

    override fun invoke(p1: TaskEvent) {
        if (this.task.isCancelled || !this.task.isSuccess) {
            return
        }
        val data = this.task.obj
        if (data != null) {
            val engine2 = this.builder.engine
            engine2.threadController.execute {
                data.isPlaying = true
                data.setDefaultMix(0.0f)
                val actor = SpineActor(this.builder.stage, data)
                actor.name = "splash_loop"
                actor.animationName = "animation"
                actor.isZOrderUpdateEnabled = true
                actor.scale = 0.23437499f
                actor.updateHitRect()
                // The container is read inside the scheduled block, so its value at run time
                // counts; if it is null, the actor is dropped.
                val container: Container? = this.builder.container
                if (container != null) {
                    container.addChild(actor)
                }
            }
        }
    }
}
