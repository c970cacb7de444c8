/*
 * Loads the train sprites from the landscape's "train_collection" assets and the train skeleton's
 * armature factories as one composite task, then gives the sprite tree to the factory registry.
 * doInit adds both child tasks, and the armature task removes itself from the composite when it
 * finishes. armatureFactory and spriteTree read lateinit tasks, so they throw if used before
 * doInit.
 */
package app.landscape.scenery

import app.anim.ArmatureFactoryLoadTask
import app.anim.ArmatureFactoryRegistry
import landscape2.Landscape
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class TrainCollectionLoadTask(private val landscape: Landscape): CompositeTask() {
    val armatureFactory: ArmatureFactoryRegistry
        get() = armatureFactoryCollectionLoadTask.result

    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryLoadTask

    val spriteTree: SpriteTree?
        get() = spriteTreeLoadTask.spriteTree

    override fun doInit() {
        val path = landscape.getAssetsPath()
        spriteTreeLoadTask = SpriteTreeDiskLoadTask(landscape.getRenderer(), path + "/train_collection", 4).also { add(it) }
        ArmatureFactoryLoadTask(checkNotNull(landscape.getAssetsPath())).also {
            it.addSkeletonUrls(arrayOf("train_collection_skeleton"), 1.7916666f)
            add(it)
            // When the armature load finishes, its task is taken out of the composite's children.
            it.onFinishCallback = Task2.OnFinishCallback {
                removeChild(armatureFactoryCollectionLoadTask)
            }
            this.armatureFactoryCollectionLoadTask = it
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On failure the registry keeps no sprite tree.
        if (!isSuccess) return

        // Throws IllegalStateException if the task succeeded but left no sprite tree.
        val textureAtlas = checkNotNull(spriteTreeLoadTask.spriteTree)

        armatureFactory.spriteTree = textureAtlas
    }

}
