/*
 * Downloads the water assets and then hands them to a WaterLayer. doStart posts the task onto the
 * landscape's thread controller; doInit queues a deferred builder on the main-thread clock that
 * marks files used and creates a composite of zip and file downloads. When the normal-map zip
 * finishes, the ripple texture load is posted to the landscape thread, and on overall success the
 * wave animation frames are loaded; the layer is refreshed on success or failure alike.
 */
package app.water

import app.core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.file.ZipDownloadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

class WaterLoadTask(val waterLayer: WaterLayer) : CompositeTask() {
    private val baseUrl: String = AppdataServer.SERVER_URL + "/water"
    private val folder: String = "appdata/water"
    private lateinit var normalTask: ZipDownloadTask
    private lateinit var animTask: ZipDownloadTask

    /**
     * Must run on the main thread; checkThread enforces that.
     */
    private fun markFilesUsed() {
        val clock = Clock.mainThreadInstance()
        clock.checkThread()
        val model = YoModel
        // 604800000 ms is one week
        model.appdataRepo.markFileUsage("water/anim_0", 604800000L)
        model.appdataRepo.markFileUsage("water/normal_0", 604800000L)
    }

    /**
     * normalTask is assigned inside the deferred builder, so this callback relies on that builder
     * having run; the texture path joins the extracted folder with the config's normals file name.
     */
    private fun onNormalTaskFinish(e: Event) {
        if (normalTask.isSuccess()) {
            waterLayer.landscapeView.landscape.threadController.post({
                waterLayer.loadTexture(WaterLayer.TextureSlot.RIPPLE, normalTask.targetDir.getPath() + "/" + waterLayer.waterConfig.normals)
            })
        }

    }

    /**
     * Geo waves load only on success, but refresh always runs so the layer recomputes with
     * whatever loaded.
     */
    override fun doFinish(e: TaskEvent) {
        if (isSuccess()) {
            waterLayer.loadGeoWaves(animTask.targetDir.getPath())
        }
        waterLayer.refresh()
        super.doFinish(e)
    }

    override fun doInit() {
        val clock = Clock.mainThreadInstance()
        // The downloads are created lazily inside the builder, so normalTask and animTask exist
        // only once the deferred task runs on the main clock.
        add(DeferredTask(clock, TaskBuilder {
            markFilesUsed()
            CompositeTask().apply {
                name = "WaterLayerLoadTask.c"
                normalTask = ZipDownloadTask("normal", 0, baseUrl, folder)
                normalTask.onFinishCallbackFun = { onNormalTaskFinish(e = it) }
                add(normalTask)
                animTask = ZipDownloadTask("anim", 0, baseUrl, folder)
                add(animTask)
                add(AppdataFileDownloadTask("water/foam_0.jpg", 604800000L))
                add(AppdataFileDownloadTask("water/noise_0.jpg", 604800000L))
                add(AppdataFileDownloadTask("water/ice_0.jpg", 604800000L))
            }
        }))
    }

    override fun doStart() {
        super.doStart()

        // The task is added to the landscape from its own thread rather than the caller's.
        waterLayer.landscapeView.landscape.threadController.post({
            waterLayer.landscapeView.landscape.addTask(this)
        })

    }
}
