/*
 * Builds a photo-based landscape from a URL as a composite task. It must be constructed on the
 * landscape's pixi surface thread. On init, a factory from the context creates the landscape,
 * which is initialised with a generated manifest. Its preload task is added as a child. If the
 * task ends cancelled, the landscape is disposed.
 */
package landscape2

import app.flags.AppBuildInfo
import landscape.LandscapeContext
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class PhotoLandscapeLoadTask(context: LandscapeContext, private val url: String) : LandscapeTask(context, url) {
    init {
        context.pixiSurface.threadController.checkThread()
        this.name = "PhotoLandscapeLoadTask, uri:$url"
    }

    /**
     * The default view wants sky and is 1024×768 scaled by screen density. At density 2.0 that
     * gives 2048×1536.
     */
    private fun createLandscapeInfo(): LandscapeInfo {
        val scale = AppBuildInfo.density
        val path_ = url.toString()
        val info = LandscapeInfo(path_)
        val manifest = LandscapeManifest()
        val view = manifest.defaultView
        view.wantSky = true
        view.width = (1024.0f * scale).toInt()
        view.height = (768.0f * scale).toInt()
        info.setManifest(manifest)
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (this.isCancelled) {
            landscape.dispose()
        }
    }

    /**
     * Fails fast when the context has no photo factory. The preload child is not counted toward
     * progress.
     */
    override fun doInit() {
        super.doInit()
        val factory = context.photoLandscapeFactory
            ?: throw IllegalStateException("LandscapeContext.photoLandscapeFactory is not set")
        val landscape = factory(url) as Landscape
        val landscapeInfo = createLandscapeInfo()
        landscape.initialize(context, landscapeInfo)
        val task = landscape.createPreloadTask()
        task.progressable = false
        add(task, false)
        this.landscape = landscape
    }
}
