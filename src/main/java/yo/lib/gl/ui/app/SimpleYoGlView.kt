/*
 * Runs a composite preload task when the GL surface is created, then builds an optional button HUD
 * and keeps it in the top-right corner of the stage. doGlSurfaceCreated creates the task, lets the
 * subclass add work through the abstract overload, and starts it. On success, onGlPreloadFinish
 * marks the view preloaded, builds the HUD only when preloadXxhdpiUiAtlasTask registered an atlas
 * task, lays out, and subscribes to stage resizes. After each render, renderer statistics are
 * copied and, if a monitor TextView is set, formatted text is posted to the main thread.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import app.landscape.ui2.PixiResourceScreen
import app.layout.ContainerLayout
import app.theme.UiSchemeController
import app.flags.PathLocator
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.LayoutContainer
import app.scene.WeatherStage
import app.core.Clock
import app.ui4.DefaultStyles
import app.ui4.StyleRegistry
import app.ui4.UiButton
import yo.lib.gl.AppGlSurface
import kotlin.math.floor

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : AppGlSurface(activity) {
    /**
     * These three statistics are refreshed from the renderer in onDrawFrame and read by the
     * monitor formatters.
     */
    protected var lastDrawCount = 0
    protected var lastFps = 0
    protected var lastTotalQuadCount = 0
    /**
     * Set by preloadXxhdpiUiAtlasTask. When it is non-null, the HUD is created after preload and
     * doLayout positions it; when it is null, neither happens.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null
    private var glPreloadTask: CompositeTask? = null
    protected var monitorTextView: TextView? = null
    /**
     * Becomes true only after a successful preload, the same point where onResize is added, so
     * doDispose uses it to decide whether to remove that listener.
     */
    protected var isGlPreloaded = false
    protected val charArray = CharArray(128)
    /**
     * Assigned in doCreateHud. It is read only in doLayout behind the same uiAtlasTask check that
     * decides whether the HUD is built.
     */
    private lateinit var buttonContainer: LayoutContainer

    private val onResize = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            layout()
        }
    }
    /**
     * The click handler casts the event to UiButton and posts doAAction to the main thread instead
     * of running it inside the click dispatch.
     */
    private val onAAction = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onEvent(e as UiButton)
        }

        fun onEvent(button: UiButton) {
            Clock.getMainThread().post { doAAction() }
        }
    }

    private val onBAction = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onEvent(e as UiButton)
        }

        fun onEvent(button: UiButton) {
            Clock.getMainThread().post { doBAction() }
        }
    }

    /**
     * Subclasses add their subtasks to preloadTask here. The task is started right after this
     * returns.
     */
    protected abstract fun doGlSurfaceCreated(preloadTask: CompositeTask)

    protected open fun doGlPreloadFinish() {
    }

    private fun doCreateButtonContainer(): LayoutContainer {
        val uiMetrics = stage.uiManager
        val contentLayout = ContainerLayout()
        // Item spacing is 8 scaled by density, so a density scale of 3 gives 24.
        contentLayout.setItemSpacing(uiMetrics.getDensityScale() * 8)
        val buttonContainer = LayoutContainer(contentLayout)
        doFillButtons(buttonContainer)
        return buttonContainer
    }

    private fun doCreateHud(): DisplayObjectContainer {
        buttonContainer = doCreateButtonContainer()
        return buttonContainer
    }

    private fun doFillButtons(buttonContainer: LayoutContainer) {

    }

    /**
     * Adds two buttons labelled A and B whose clicks reach doAAction and doBAction through the
     * listeners above.
     */
    protected fun fillABButtons(buttonContainer: LayoutContainer) {
        val a = UiButton()
        a.initialize()
        a.onClick.add(onAAction)
        a.setText("A")
        buttonContainer.addChild(a)

        val b = UiButton()
        b.initialize()
        b.onClick.add(onBAction)
        b.setText("B")
        buttonContainer.addChild(b)
    }

    /**
     * The frame listener and finish callback are attached before the subclass fills the task and
     * before it starts, so neither event is missed.
     */
    override fun doGlSurfaceCreated() {
        val task = CompositeTask().also { glPreloadTask = it }
        renderer.postRenderEvent.addListener { this.onDrawFrame() }
        task.name = "glPreload"
        task.setOnFinishCallbackFun { this.onGlPreloadFinish(it) }
        doGlSurfaceCreated(task)
        task.start()
    }

    protected open fun doCreateTheme(): StyleRegistry = DefaultStyles(stage.uiManager)

    private fun layout() {
        doLayout()
    }

    protected open fun doLayout() {
        // Example: a stage width of 1080, a container width of 200 and a density of 3 give a
        // padding of 24, so x is 1080 - 200 - 24 = 856 and y is 24. revalidate runs first so
        // getWidth reflects the current children.
        if (uiAtlasTask == null) return
        val uiMetrics = stage.uiManager
        val padding = 8 * uiMetrics.getDensityScale()
        buttonContainer.revalidate()
        val stageWidth = stage.width
        buttonContainer.x = stageWidth - buttonContainer.getWidth() - padding
        buttonContainer.y = padding
    }

    /**
     * Runs from the renderer's postRenderEvent, once per rendered frame.
     */
    internal fun onDrawFrame() {
        doDrawFrame()
        lastFps = renderer.fps
        lastDrawCount = renderer.batchCount
        lastTotalQuadCount = renderer.renderBatchSize
        if (monitorTextView != null) {
            // the monitor text is updated on the main thread
            Clock.getMainThread().post {
                var sb = doFormatMonitor()
                val text = monitorTextView;
                sb.getChars(0, sb.length, charArray, 0)
                text?.setText(sb.toString())
            }
        }
    }

    protected open fun doDrawFrame() {
    }

    protected open fun doFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)
        sb.append("FPS: " + lastFps + "  Draw count: " + lastDrawCount).append("\n")
        // Heap use is total minus free, converted from bytes by 1048576. floor(x * 100) / 100
        // truncates to two decimals, so 123.456 becomes 123.45.
        val memoryUseMB = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val memoryCapacityMB = Runtime.getRuntime().maxMemory() / 1048576.0
        sb.append("Memory: ").append(floor(memoryUseMB * 100.0) / 100.0f).append("/").append(floor(memoryCapacityMB * 100.0) / 100.0).append(" MB")
        return sb
    }

    protected fun fullFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)
        sb.append("FPS: ").append(lastFps).append("\n")
                .append("Draw count: ").append(lastDrawCount).append("\n")
                .append("Quad count: ").append(lastTotalQuadCount).append("\n")
        val memoryUseMB = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val memoryCapacityMB = Runtime.getRuntime().maxMemory() / 1048576.0
        // The Total line floors the heap total to whole MB and adds texture memory before flooring
        // again. For example, texture 10.7 and heap 50.9 give floor(60.7) = 60.
        sb.append("Memory: ").append(floor(memoryUseMB * 100.0) / 100.0).append("/").append(floor(memoryCapacityMB * 100.0) / 100.0).append(" MB").append("\n")
                .append("\n")
                .append("App Texture Manager: ").append(renderer.getMemoryUsageMb()).append(" MB")
                .append("\n")
                .append("Total: ")
                .append((floor(renderer.getMemoryUsageMb() + floor(Runtime.getRuntime().totalMemory() / 1048576.0)) * 100.0) / 100.0)
                .append(" MB")
        return sb
    }

    protected fun preloadXxhdpiUiAtlasTask(): PixiResourceScreen {
        // The caller must add the returned task to the preload task. When it finishes, it
        // publishes the atlas to WeatherStage and installs the theme as the UI root.
        val task = PixiResourceScreen(renderer, PathLocator("xxhdpi/ui.png"), PathLocator("xxhdpi/ui.bin"))
        task.loadPriority = 4
        task.setOnFinishCallbackFun {
            WeatherStage.instance.uiAtlas = task.getUiAtlas()
            stage.uiManager.root = doCreateTheme()
        }
        uiAtlasTask = task
        return task
    }

    internal fun onGlPreloadFinish(event: TaskEvent) {
        val task = event.task
        // A failed preload returns here, leaving isGlPreloaded false, with no HUD and no resize
        // listener.
        if (!task.isSuccess()) {
            return
        }
        isGlPreloaded = true
        if (uiAtlasTask != null) {
            stage.uiManager.properties = UiSchemeController.createDefaults()

            val hud = doCreateHud()
            stage.addChild(hud)
        }
        doGlPreloadFinish()
        layout()
        // The listener is added after the first layout, so later stage size changes move the HUD
        // again.
        stage.sizeChanged.add(onResize)
    }

    override fun doDispose() {
        // The local copy lets the mutable property be smart-cast for the null and running checks.
        val glPreloadTask = glPreloadTask
        if (glPreloadTask != null && glPreloadTask.isRunning()) {
            glPreloadTask.cancel()
        }
        if (isGlPreloaded) {
            stage.sizeChanged.remove(onResize)
        }
        super.doDispose()
    }

    /**
     * Reached on the main thread, posted by the A button's click listener.
     */
    protected open fun doAAction() {
        // to override
    }

    protected open fun doBAction() {
        // to override
    }
}
