/*
 * Loads a binary object from an app asset, a file or a raw Android resource on a coroutine task,
 * and builds it with the factory registered under the builder id. doStart creates a ReadTask and
 * attaches a FinishListener to it. ReadTask.doRun reads the stream, builds the wrapper and keeps
 * the wrapper and its native payload. The listener then either forwards the read's error or copies
 * both values into this task and calls done(). currentTask is the only link doCancel has to the
 * read in progress.
 */
package app.armature.data

import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import v4.Logger
import kotlinx.coroutines.CoroutineScope
import app.function.DobBuildTask
import app.function.FbDobRegistry
import app.function.NativeWrapper as MpFbObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import app.flags.PathLocator
import app.flags.ResourceLocator
import resource.ResourceIdLocator
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting

class FbObjectLoadTask(private val resourceLocator: ResourceLocator, mpBuilderId: String) : DobBuildTask() {
    /**
     * Holds the native payload only after a successful finish, and stays null until then.
     */
    private var result: Any? = null
    private var currentTask: CoroutineTask? = null

    init {
        name = "FbObjectLoadTask, mpResourceId=$mpBuilderId"
    }

    private val mpBuilderId: String? = mpBuilderId

    /**
     * Cancels only a read that is still running. A read that has not started or has already ended
     * is left alone.
     */
    override fun doCancel() {
        val task = currentTask
        if (task != null && task.isRunning) {
            task.cancel()
        }
    }

    /**
     * The finish callback is attached before start(), so the listener is in place by the time the
     * read can end.
     */
    override fun doStart() {
        val dispatcher = Clock.dispatcher
        val task = ReadTask(dispatcher)
        currentTask = task
        task.onFinishCallback = FinishListener(task)
        task.start()
    }

    /**
     * Inner class, so it reads the outer resourceLocator and mpBuilderId. Its two properties are
     * written only by doRun and read by FinishListener.
     */
    private inner class ReadTask(dispatcher: CoroutineScope) : CoroutineTask(dispatcher) {
        var fbObject: MpFbObject? = null
            private set
        var payload: Any? = null
            private set

        /**
         * Returns an open stream that the caller must close. Any other locator type is rejected
         * with an IllegalStateException.
         */
        private fun openInput(): InputStream {
            val locator = resourceLocator
            return when (locator) {
                is PathLocator -> {
                    val assets = ActivityProvider.context.assets
                    val path = locator.path
                    // Relative paths and "assets://" paths are read from the app assets, the rest from the file system
                    val isAsset = !path.contains("://") && !path.startsWith("/")
                    if (isAsset) {
                        assets.open(path)
                    } else if (path.startsWith("assets://")) {
                        assets.open(path.substring("assets://".length))
                    } else {
                        // Records the path as a crash-report key before the file is opened.
                        CrashReporting.setStringKey("path", path)
                        FileInputStream(File(path))
                    }
                }
                is ResourceIdLocator -> {
                    val resourceId = locator.resourceId
                    // Replaces the builder id in the task name with the resource id.
                    name = "FbObjectLoadTask, resourceId=$resourceId"
                    locator.context.resources.openRawResource(resourceId)
                }
                else -> throw IllegalStateException("Unexpected input, resourceLocator=" + locator)
            }
        }

        /**
         * Any Exception from opening, reading, the factory lookup or the cast becomes one RsError
         * with the original message as internalDetails. The finally block closes the stream on
         * every path.
         */
        override fun doRun() {
            var inputStream: InputStream? = null
            try {
                inputStream = openInput()
                // The stream is read to its end, so the buffer holds every byte it returns.
                val bytes = inputStream.readBytes()
                val builderId = mpBuilderId
                if (builderId != null) {
                    // A builder id with no registered factory throws here, and the catch below
                    // turns that into a load error.
                    val factory = FbDobRegistry.getFactories()[builderId] ?: error("Required value was null.")
                    val buffer = ByteBuffer.wrap(bytes)
                    // If the factory returns another type, the cast fails and is handled like any
                    // other load error.
                    val wrapper = factory.create(buffer) as MpFbObject
                    payload = wrapper.getNative()
                    fbObject = wrapper
                } else {
                    // Without a builder id the parser is required, but it is never assigned
                    throw kotlin.UninitializedPropertyAccessException("lateinit property parser has not been initialized")
                }
            } catch (t: Exception) {
                // Crash reporting gets the exception only in debug builds. The Logger records it
                // every time.
                if (DebugFlags.DEBUG) {
                    CrashReporting.logException(t)
                }
                Logger.logError(Logger.wrapError(t))
                val e = RsError("error", "FBObject load error")
                e.internalDetails = t.message
                errorFinish(e)
            } finally {
                if (inputStream != null) {
                    // A failure while closing is swallowed, so it never replaces the load result
                    // or error.
                    try { inputStream.close() } catch (ignored: IOException) {}
                }
            }
        }
    }

    private inner class FinishListener(private val readTask: ReadTask) : Task.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A cancelled read ends here without calling errorFinish or done.
            if (readTask.isCancelled) return
            val taskError = readTask.error
            if (taskError != null) {
                errorFinish(taskError)
                return
            }
            // The armature and result are both set before done(), so they are in place when the
            // task is reported finished.
            setArmature(readTask.fbObject)
            result = readTask.payload
            done()
        }
    }

    interface ObjectSource

    companion object
}
