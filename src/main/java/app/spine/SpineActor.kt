/*
 * Landscape actor whose body is a Spine skeleton loaded from an asset zip, either from packaged
 * assets or by download. loadAsync wraps startLoad, which keeps one load task per renderer hash
 * and, on success, copies the loaded object into this actor's SpineObject on the landscape thread.
 * While added, the actor recolors itself on full or light context changes.
 */
package app.spine

import landscape.LandscapeDelta
import landscape2.LandscapeView3
import landscape2.SpineDownloadForLandscapeTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.StrokeBatch
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class SpineActor(landscapeView: LandscapeView3, body: DisplayObject) : LandscapeActor(landscapeView, body) {
    private val body: DisplayObject = body

    val loadSignal = EventDispatcher()

    var assetName: String = ""
    var atlasName: String = ""
    var textureNames: Array<String> = emptyArray<String>()

    /**
     * Spine animation name
     */
    var animationName: String? = null

    /**
     * Load tasks keyed by renderer hash; finished ones stay in the map, so later calls reuse them.
     */
    private val pendingTasks = LinkedHashMap<Int, CompositeTask>()

    constructor(landscapeView: LandscapeView3) : this(landscapeView, SpineObject(landscapeView.getRenderer2()))

    val spineObject: SpineObject
        get() = content as SpineObject

    var overlay: StrokeBatch? = null

    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        val delta = event?.delta as LandscapeDelta
        if (delta.all || delta.light) {
            refreshColorTransform()
        }
    }

    /**
     * Measures the skeleton: with an animation name it poses track 0 at time zero and reads the
     * bounds, then clears the tracks and returns to the setup pose so measuring leaves no
     * animation running.
     */
    private fun computeBounds(): Rectangle {
        val b: Rectangle
        if (this.animationName != null) {
            val spineObject = spineObject
            spineObject.state.setAnimation(0, checkNotNull(this.animationName), true)
            spineObject.update(0f)
            b = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0f)
            spineObject.skeleton.setToSetupPose()
        } else {
            b = spineObject.getBounds(1)
        }
        return b
    }

    private fun startLoad(callback: (Boolean) -> Unit): CompositeTask {
        // Checks the renderer thread, since pendingTasks is read and written here without locking.
        this.landscape.getRenderer().threadController.checkThread()
        val id = this.landscape.getRenderer().hashCode()
        val pendingTask = this.pendingTasks.get(id)
        // Repeat requests never start a second load; the new callback gets false, at once or when
        // the task finishes, even if loading succeeded.
        if (pendingTask != null) {
            if (pendingTask.isFinished()) {
                callback.invoke(false)
            } else {
                pendingTask.onFinishSignal.add(ObjectEventListener<Any?> {
                    callback.invoke(false)
                })
            }
            return pendingTask
        }

        val contentName: String = landscape.getAssetsPath() + "/" + this.assetName + ".zip"
        val isAssets = contentName.startsWith("assets://")
        val task: CompositeTask = if (isAssets) SpineLoadTask(this.landscape.getRenderer(), contentName, atlasName, textureNames) else SpineDownloadForLandscapeTask(this.landscape, atlasName, textureNames, contentName, 0)
        task.setOnFinishCallbackFun() {
            // On cancellation, failure or a null object, the callback is invoked with false, so
            // callers get a failure signal.
            if (!task.isCancelled() && task.isSuccess) {
                val obj = if (isAssets) (task as SpineLoadTask).obj else (task as SpineDownloadForLandscapeTask).obj
                if (obj != null) {
                    // The copy and the success callback are posted to the landscape thread, so
                    // true arrives only after the content is in place.
                    landscape.threadController.post {
                        spineObject.copyFrom(obj)
                        spineObject.scale = 1.0001f
                        spineObject.isPlaying = true
                        callback.invoke(true)
                    }
                } else {
                    callback.invoke(false)
                }
            } else {
                callback.invoke(false)
            }
        }
        task.start()
        this.pendingTasks[id] = task
        return task
    }

    /**
     * lambda - callback(callingActor, isSuccess)
     */

    fun loadAsync(lambda: (SpineActor, Boolean) -> Unit): CompositeTask {
        // Results that arrive after disposal are dropped; otherwise loadSignal fires on both
        // success and failure, before the caller's lambda.
        class LoadCallback : (Boolean) -> Unit {
            override fun invoke(success: Boolean) {
                if (this@SpineActor.isDisposed)
                    return
                if (success) {
                    isZOrderUpdateEnabled = true
                    updateHitRect()
                }
                loadSignal.dispatch(this@SpineActor)
                lambda(this@SpineActor, success)
            }
        }
        return startLoad(LoadCallback())
    }

    open fun refreshColorTransform() {
        // Depth for lighting: worldZ 200 with projector scale 2 gives z 100, which renderLayer
        // uses to fill the requested transform before it is applied.
        val z = worldZ / landscapeView.projector.scale
        val fs = content.requestColorTransform()
        landscapeView.context.renderLayer(fs, z)
        content.applyColorTransform()
    }

    /**
     * Hit rect from the spine bounds, scaled by the content scale.
     */
    fun updateHitRect() {
        val b = computeBounds()
        val scale = content.scale
        // Example: bounds (-10, -40, 20, 40) at content scale 0.5 give a hit rect of (-5, -20, 10,
        // 20).
        hitRect = Rectangle(b.x * scale, b.y * scale, b.width * scale, b.height * scale)
    }

    override fun doAdded() {
        super.doAdded()
        // Syncs playback with the play flag and applies the current lighting at once rather than
        // waiting for a context change; doRemoved removes the listener added here.
        spineObject.isPlaying = isPlay
        landscapeView.context.changeEvent.add(::onLandscapeContextChange)
        refreshColorTransform()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doPlayChange(play: Boolean) {
        spineObject.isPlaying = isPlay
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.changeEvent.remove(::onLandscapeContextChange)
    }

}
