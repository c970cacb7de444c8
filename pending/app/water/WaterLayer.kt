package app.water

import app.scene.AppdataTextureTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent

/**
 * Water layer that keeps one replaceable render task using the water shader, and adds it as a
 * render task only while the landscape view is not playing.
 */
class WaterLayer : DisplayObjectContainer, LandscapeLayer {
    private var myRenderTask: WaterRenderTask? = null
    val landscapeView: LandscapeView

    private val waterShader: WaterShader
    private var myInstalled = false
    var waterConfig: WaterConfigDelta
        private set
    val threadController: ThreadController
    val renderer: Renderer

    enum class TextureSlot {
        RIPPLE
    }

    constructor(context: AppContext) : super() {
        this.name = "WaterLayer"
        this.landscapeView = get<LandscapeView>()!!
        renderer = context.stageRenderer.renderer
        threadController = renderer.threadController
        waterConfig = WaterConfigDelta("")
        this.waterShader = WaterShader(context)
    }

    override fun loadBeforeView(task: RsCompositeTask) {
        task.add(WaterLoadTask(this))
    }

    fun loadTexture(slot: TextureSlot, fileName: String) {
        val task = AppdataTextureTask(renderer, fileName)
        task.onFinish.add(LoadResultListener(task, this))
        task.start()
    }

    fun loadGeoWaves(folderPath: String) {
        waterShader.geoWavesPath = folderPath
    }

    private fun applyShader(rt: RenderTask, shader: Shader) {
        val batch = rt.batch
        // When the task has no batch, no shader is set.
        batch?.setShader(shader, false)
    }

    protected fun onAdd() {
        val lv = this.landscapeView
        lv.skyChange.add(::onSkyChange)
        lv.onPlayChange.add(::onLandscapePlayChange)
        // Brings the install state in line with the current play state right away. The handler
        // ignores its argument, so null is fine.
        onLandscapePlayChange(null)
        this.refresh()
    }

    protected fun onDispose() {
        this.remove()
        landscapeView.skyChange.remove(::onSkyChange)
        landscapeView.onPlayChange.remove(::onLandscapePlayChange)
    }

    fun refresh() {
        // Drops the previous replaceable task first, so only one is ever registered. The new task
        // gets its shader before it is added.
        if (myRenderTask != null) renderer.removeReplaceableRenderTask(myRenderTask!!)
        val rt = WaterRenderTask()
        myRenderTask = rt
        rt.waterShader = waterShader
        applyShader(rt, waterShader)
        renderer.addReplaceableRenderTask(rt)
    }

    private fun remove() {
        if (myRenderTask != null) renderer.removeReplaceableRenderTask(myRenderTask!!)
    }

    private fun onSkyChange(event: DeltaEvent) {
    }

    private fun onLandscapePlayChange(event: Any?) {
        val view = this.landscapeView
        install(!view.isPlay)
    }

    private fun install(value: Boolean) {
        // Nothing to install until the render task exists
        val renderTask = myRenderTask ?: return
        // Repeated calls with the same value do nothing, so the task is never added or removed
        // twice in a row.
        if (myInstalled == value) return
        myInstalled = value
        if (value) {
            renderer.addRenderTask(renderTask)
        } else {
            renderer.removeRenderTask(renderTask)
        }
    }

    private class LoadResultListener(
        private val task: AppdataTextureTask,
        private val layer: WaterLayer
    ) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // Failed loads are ignored. The texture is created inside a render task, and is
            // skipped if it was disposed before that task runs.
            if (!task.isSuccess()) return
            val texture = task.getTexture()
            layer.renderer.addRenderTask {
                if (!texture.isDisposed) texture.createTexture()
            }
        }
    }
}
