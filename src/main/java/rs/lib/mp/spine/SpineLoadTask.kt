/*
 * Loads a SpineObject by reading an atlas file, one or more skeleton files and a texture as child
 * tasks, then building the object from the read bytes. Requests for the same renderer, atlas and
 * skeleton list share work through the companion map loadingObjects, keyed by SpineObject.getHash.
 * A later request either copies an already finished object or waits on the running task's finish
 * signal. Map access and the start of loading happen in blocks run through the renderer's thread
 * controller, and remove drops an entry on that controller too.
 */
package rs.lib.mp.spine

import app.telemetry.CrashReporting
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2 as Log
import rs.lib.mp.file.BinaryFileLoadTask
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoOpTask

/**
 * Loads the spine atlas, its texture and the skeleton data from the given folder.
 * The atlas is expected in atlasPath.atlas with its texture in atlasPath.png.
 */
class SpineLoadTask(
    var renderer: MpPixiRenderer,
    /**
     * Can be link to directory or to zip file
     */
    var folder: String,
    var atlasPath: String, var skelPaths: Array<String>
) : CompositeTask() {
    /**
     * Stays null after a cancel or failure; it is set only after a successful build or by
     * copyObject.
     */
    var obj: SpineObject? = null

    /**
     * The copy gets its own object but takes the source's texture, and SpineObject.shareTexture is
     * called on it. If the source task has no object, this.obj is left unchanged.
     */
    private fun copyObject(task: SpineLoadTask) {
        val objSrc = task.obj
        if (objSrc != null) {
            this.obj = objSrc.copy()
            obj?.texture = objSrc.texture
            objSrc.texture?.let { SpineObject.shareTexture(it) }
        }
    }

    override fun doInit() {
        renderer.threadController.invokeOnThread post@{
            val timeStart = Clock.now()
            val key = SpineObject.getHash(renderer, atlasPath, skelPaths.toList())
            // A finished load that produced no object is dropped so that this request reads again.
            val previous = loadingObjects.get(key)
            if (previous != null && previous.isFinished && previous.obj == null) {
                loadingObjects.remove(key)
            }
            // A finished task is copied at once. For a running one, a NoOpTask is added and
            // started so this composite stays open until the other task's finish signal copies the
            // object and calls done.
            if (loadingObjects.containsKey(key)) {
                val task = checkNotNull(loadingObjects.get(key))
                if (task.isFinished) {
                    copyObject(task)
                } else {
                    val manualTask = NoOpTask()
                    add(manualTask)
                    manualTask.start()
                    task.onFinishSignal.add { _: Any? ->
                        copyObject(task)
                        manualTask.done()
                    }
                }
                return@post
            }
            // Entries inside a zip file are addressed with ':' after the archive path
            val sep = if (folder.endsWith(".zip")) ":" else "/"
            val fullPath = folder + sep
            // Child order matters: the atlas goes at index 0, the skeletons follow in skelPaths
            // order, and the texture comes last. The callback relies on this order to map child i
            // back to skelPaths[i - 1].
            val tasks = CompositeTask();
            tasks.add(FileTaskFactory.newReadTask(fullPath + atlasPath + ".atlas"));

            for (p in skelPaths) {
                tasks.add(FileTaskFactory.newReadTask(fullPath + p));
            }

            val texTask: MpBitmapTextureLoadTask = this@SpineLoadTask.renderer.textureManager.loadTextureWith(this@SpineLoadTask.renderer, fullPath + atlasPath + ".png", 12)
            tasks.add(texTask)
            // A cancelled read cancels this task and success builds the object; any other outcome
            // leaves obj null without a cancel.
            tasks.onFinishCallbackFun = onFinishCallbackFun@{
                if (tasks.isCancelled) {
                    this@SpineLoadTask.cancel();
                } else if (tasks.isSuccess) {
                    if (!tasks.isFinished) {
                        CrashReporting.report(IllegalStateException("Spine task is not finished"));
                        this@SpineLoadTask.cancel();
                    } else if (this@SpineLoadTask.renderer.threadController.isDisposed()) {
                        CrashReporting.report(IllegalStateException("Renderer disposed already unexpectedly"));
                        this@SpineLoadTask.cancel();
                    } else {
                        val atlasTask = tasks.children.get(0) as BinaryFileLoadTask
                        val atlasBytes = atlasTask.bytes
                        val skelBins = arrayListOf<ByteArray>()
                        // With two skeleton paths, children 1 and 2 are the skeleton reads, mapped
                        // to skelPaths[0] and skelPaths[1]. The loop stops at the first child that
                        // is not a BinaryFileLoadTask.
                        for (i in 1 until tasks.children.size) {
                            val child = tasks.children.get(i)
                            if (child is BinaryFileLoadTask) {
                                val skelBytes = child.bytes
                                if (skelBytes == null) {
                                    Log.error("SpineLoadTask.doInit() Data read failed for: " + this@SpineLoadTask.skelPaths.get(i - 1))
                                    this@SpineLoadTask.cancel();
                                    return@onFinishCallbackFun
                                }
                                // A skeleton file of 16 bytes or fewer cancels the whole load, and
                                // no object is built.
                                if (skelBytes.size <= 16) {
                                    Log.error("SpineLoadTask.doInit() Data is too small for: " + this@SpineLoadTask.skelPaths.get(i - 1))
                                    this@SpineLoadTask.cancel();
                                    return@onFinishCallbackFun
                                }
                                skelBins.add(skelBytes)
                            } else {
                                break;
                            }
                        }
                        // Reached only after every skeleton read passes the null and size checks.
                        val obj = SpineObject(this@SpineLoadTask.renderer, atlasPath, skelPaths.toList(), atlasBytes, skelBins)
                        obj.texture = texTask.texture
                        this.obj = obj

                        if (DebugFlags.spineLoadTiming) {
                            var paths = ""
                            for (p in skelPaths) {
                                paths += p + " "
                            }
                            val dt = Clock.now() - timeStart
                            Log.info("{ ${paths}} loaded in $dt ms")
                        }
                    }
                }
            }
            // The task is registered before its children start, so requests that arrive later on
            // this thread find it still running and wait for it.
            loadingObjects.put(key, this)
            add(tasks)
            tasks.start()
        }
    }

    companion object {
        internal var loadingObjects = mutableMapOf<UInt, SpineLoadTask>()

        /**
         * Removal is posted to the renderer's thread controller, the same one doInit runs its map
         * access through, and it uses ob.hash as the key.
         */
        fun remove(ob: SpineObject) {
            ob.renderer.threadController.post {
                loadingObjects.remove(ob.hash)
            }
        }
    }
}
