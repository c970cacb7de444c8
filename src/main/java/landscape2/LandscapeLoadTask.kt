/*
 * Loads a landscape by id. It looks up a builder in the context's registry and falls back to the
 * default landscape id when none is registered. It then syncs a LandscapeInfo, builds and
 * initializes the landscape, and queues the landscape's preload task as a child. When the task
 * finishes, it logs the load time for a loaded landscape and disposes that landscape if the task
 * was cancelled.
 */
package landscape2

import app.core.Clock
import app.core.Log2
import landscape.LandscapeContext
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private lateinit var info: LandscapeInfo
    private var loaded = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=" + landscapeId
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (loaded) Log2.info("\"" + checkNotNull(landscape.info).manifest.name + "\" landscape load time: " + (Clock.now() - this.startMs) / 1000.0f + " sec")
        if (isCancelled && loaded) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        val registry = context.builderRegistry
        var builder = registry.getBuilder(landscapeId)

        if (builder == null) {
            Log2.warning("landscape not found, id=" + landscapeId)
            // Falls back to the default id; the check below throws if that id has no builder
            // either.
            landscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
            builder = registry.getBuilder(landscapeId)
            checkNotNull(builder) { "landscape not found landscapeId=" + landscapeId + ", defaultLandscapeId=" + YoModel.landscapeManager.getDefaultLandscapeId() }
        }

        info = LandscapeInfo(landscapeId)
        val task = info.syncToMainInfo()
        task.onFinishCallback = Task2.OnFinishCallback { e: TaskEvent ->
            if (!task.isSuccess) return@OnFinishCallback
            landscape = builder.invoke()
            // Returning here leaves loaded false, so doFinish neither logs the load time nor
            // disposes this landscape.
            if (landscape.isDisposed) return@OnFinishCallback
            if (context.location.isDisposed) return@OnFinishCallback
            check(!info.views.isEmpty())
            landscape.initialize(context, info)
            loaded = true
            add(landscape.createPreloadTask(), false)
        }
        add(task, false)
    }
}
