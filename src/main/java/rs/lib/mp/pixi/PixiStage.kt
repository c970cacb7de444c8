/*
 * Serves as the per-thread scene root: construction registers the stage under the creating
 * thread's id and starts a 12-hour timer whose ticks fire resetEvent. frameUpdate steps the
 * simulator's physics world, then every child. setSize stores the dimensions, sets the interactive
 * flag from portrait shape and fires events. Helper managers are built lazily, and doDispose
 * unregisters the stage, releases them and stops the timer.
 */
package rs.lib.mp.pixi

import app.text2.FontManager
import app.ui3.BoxManager
import app.ui4.ControlValidator
import app.core.MainThread
import core.SimulatorHolder
import geometry.createVector
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.time.Timer

/**
 * Root display-object container of a renderer's scene.
 *
 * Every stage registers itself under the current [MainThread] id, see [current].
 */
abstract class PixiStage(
    val renderer: MpPixiRenderer
) : DisplayObjectContainer() {
    interface Factory {
        fun create(renderer: MpPixiRenderer): PixiStage
    }

    companion object {
        /**
         * A second stage built on the same thread replaces the entry; doDispose removes it only
         * while it still points at this stage.
         */
        private val stagesById = HashMap<Long, PixiStage>()

        /** Returns the stage registered under the current [MainThread] id. */
        fun current(): PixiStage = checkNotNull(stagesById[MainThread.currentThreadId()])
    }

    /**
     * Captured once, so disposal removes the same key whichever thread calls it.
     */
    private val stageId = MainThread.currentThreadId()
    /**
     * Handle passed to updateWorld every frame; 0 until assigned.
     */
    var physicsWorld = 0L
    /**
     * Each timer tick casts its data to Timer and fires resetEvent with null.
     */
    private val tickListener = object: ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            onTimer(data as Timer)
        }

        fun onTimer(value: Timer) {
            resetEvent.dispatch(null)
        }
    }
    private var interactive = false
    private var backgroundColor = 0
    val backgroundColorRgb = FloatArray(3)
    var width = 0
        private set
    var height = 0
        private set

    /** True while the stage is at least as tall as it is wide. */
    val isPortrait: Boolean
        get() = height >= width
    @JvmField
    var sizeChanged = EventDispatcher()
    val frameEvent = EventDispatcher()
    val resetEvent = EventDispatcher()
    val interactiveChanged = EventDispatcher()
    val scratchVectorA = createVector()
    val scratchVectorB = createVector()
    val scratchVectorC = createVector()
    private var _root: UiAtlas? = null
    /**
     * Reading throws IllegalStateException until a value is set; setting also hands the atlas to
     * renderBackend.
     */
    var root: UiAtlas
        get() = checkNotNull(_root)
        set(value) {
            _root = value
            renderBackend.setTexture(value)
        }

    val preGlEvent = EventDispatcher()

    val postGlEvent = EventDispatcher()

    /** Stage-local RS input coordinator. */
    val inputManager by lazy { InputDispatcher(this) }

    val batchRenderer by lazy { BoxManager(this) }
    /**
     * doDispose reads this and the other lazy managers, so disposing builds any not yet created.
     */
    val renderBackend: FontManager by lazy { RenderBackendFactory.createRenderBackend(renderer) }

    val uiManager by lazy { ControlValidator(this) }

    /**
     * The interval is 43,200,000 ms, so resetEvent fires about twice a day.
     */
    private val timer = Timer(12 * 60 * 60 * 1000L)

    /**
     * Registration runs in the base initializer, so current() already returns this stage while
     * subclass initializers run.
     */
    init {
        stagesById[stageId] = this
        stage = this
        timer.event.addEventListener(tickListener)
        timer.start()

        isInteractive = true
    }

    fun dispatchPostGlEvent(glEvent: ScaleChangeEvent) {
        postGlEvent.dispatch(glEvent)
    }

    fun dispatchPreGlEvent(glEvent: ScrollEvent) {
        preGlEvent.dispatch(glEvent)
    }

    fun dispatchRsEvent(rsEvent: PixiEvent, timestamp: Long) {
        inputManager.handleInput(rsEvent, timestamp)
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.stageRoot = this
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.stageRoot = this
    }

    /**
     * The map entry is removed before anything is released.
     */
    override fun doDispose() {
        if (stagesById[stageId] === this) stagesById.remove(stageId)
        renderBackend.recycleAll()
        _root?.dispose()
        _root = null
        uiManager.dispose()
        batchRenderer.cancelValidation()
        timer.event.removeEventListener(tickListener)
        timer.stop()
    }

    /**
     * frameTime is in milliseconds and reaches the simulator in seconds, 16 becoming 0.016; the
     * child count is read once, so children added during the loop wait for the next frame.
     */
    override fun frameUpdate(frameTime: Long) {
        SimulatorHolder.instance.simulator.updateWorld(physicsWorld, frameTime / 1000f)
        val size = children.size
        for (i in 0 until size) {
            children[i].frameUpdate(frameTime)
        }
    }

    val isInteractive2: Boolean
        get() = interactive

    /** 1 while [width] does not exceed [height], 2 otherwise. */
    val orientation: Int
        get() = if (interactive) 1 else 2

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.stageRoot = null
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        // 0xFF8000 gives 1.0, about 0.502 and 0.0; bits above 24 are ignored.
        backgroundColorRgb[0] = ((color shr 16) and 0xff) / 255f
        backgroundColorRgb[1] = ((color shr 8) and 0xff) / 255f
        backgroundColorRgb[2] = (color and 0xff) / 255f
    }

    fun setInteractiveState(value: Boolean) {
        // Listeners hear only real changes.
        if (interactive == value) return
        interactive = value
        interactiveChanged.dispatch(null)
    }

    fun setSize(width: Int, height: Int) {
        // An unchanged size returns with no events; setSize(1080, 1920) sets interactive true, so
        // orientation is 1, and interactiveChanged fires before sizeChanged.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height

        val isInteractive = width <= height
        setInteractiveState(isInteractive)

        sizeChanged.dispatch(null)
    }
}
