/*
 * Loads the assets street actors need as one composite task: a sprite tree read from disk, and a
 * registry of armature factories built from skeleton files for people, a cat and a dog. doInit
 * adds both child tasks and keeps references to them. When the armature task finishes it is
 * detached from the composite. When the composite finishes successfully, doFinish gives the loaded
 * sprite tree to the armature registry. Both getters read the child tasks, so they are only valid
 * after doInit has run.
 */
package app.street

import app.anim.ArmatureFactoryLoadTask
import app.anim.ArmatureFactoryRegistry
import landscape.LandscapeContext
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class ActorAssetLoadTask(private val context: LandscapeContext, private val actorsUrl: String, private val scale: Float) : CompositeTask() {

    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask

    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryLoadTask

    /**
     * Reads the field, not the child list, so it still works after the finish callback has removed
     * the armature task from the composite.
     */
    fun getArmatureFactoryCollection(): ArmatureFactoryRegistry = armatureFactoryCollectionLoadTask.getResult()

    /**
     * Throws IllegalStateException when the sprite tree task has not produced a tree yet, for
     * example before it completes or after it fails.
     */
    fun getSpriteTree(): SpriteTree {
        val value = spriteTreeLoadTask.spriteTree

        if (value == null) {
            throw IllegalStateException("Required value was null.".toString())
        } else {
            return value
        }
    }

    protected override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        // A failed or cancelled load leaves the registry untouched, so callers must check
        // isSuccess before using either getter.
        if (!this.isSuccess()) {
            return
        }

        // Throws if the load reports success but no tree was produced, instead of passing null on
        // to the registry.
        val spriteTree = spriteTreeLoadTask.spriteTree
        if (spriteTree == null) {
            throw IllegalStateException("Required value was null.".toString())
        } else {
            this.getArmatureFactoryCollection().spriteTree = spriteTree
        }
    }

    protected override fun doInit() {
        val v = SpriteTreeDiskLoadTask(this.context.renderer, this.actorsUrl, 2)
        this.add(v)
        this.spriteTreeLoadTask = v
        val u = "assets://landscape/share/town" + "/man"
        val arm = ArmatureFactoryLoadTask(u)
        // The four human skeletons share one scale, scale times 0.35. The cat below uses scale
        // times 0.5 and the dog scale times 0.35.
        arm.addSkeletonUrls(arrayOf("gentleman", "woman", "boy", "girl"), this.scale * 0.35f)
        val dogs = arrayOfNulls<String>(1)
        val cats = arrayOfNulls<String>(1)
        val animalsUrl = "assets://landscape/share/town" + "/animals"
        cats[0] = animalsUrl + "/cat"
        arm.addSkeletonUrls(cats as Array<String>, this.scale * 0.5f)
        dogs[0] = animalsUrl + "/dog"
        arm.addSkeletonUrls(dogs as Array<String>, this.scale * 0.35f)
        this.add(arm)

        // The callback reads the field only when the task finishes, so the field only has to be
        // assigned before then, not before this line.
        arm.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                this@ActorAssetLoadTask.removeChild(this@ActorAssetLoadTask.armatureFactoryCollectionLoadTask)
            }
        }
        this.armatureFactoryCollectionLoadTask = arm
    }
}
