/*
 * Covers the stage with a dark background and an optional progress view, and fades its own alpha
 * in or out. show and hide keep the caller's callback in pendingCallback, set a reusable internal
 * callback as the current one and start a ticker-driven fade. When the fade ends or is cancelled,
 * fireCallback runs that internal callback once, and it forwards to pendingCallback. The finished
 * flag combines the watched task with the content's readiness. The content is attached only while
 * the screen is visible and has a parent.
 */
package waitscreen

import app.time.Timer
import app.ui3.ContainerPart
import app.core.Clock
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.LocationManager

class WaitScreen : ContainerPart() {
    /**
     * completed is false when a later show or hide cancelled the fade.
     */
    interface DoneCallback {
        fun onDone(completed: Boolean)
    }

    private var cachedWaitView: SimpleWaitPage? = null

/**
     * Whether wait screen is in "finished" state or not.
     */

    private var finished = false
    /**
     * Lets alphaSignal fire only when alpha moves to or away from exactly 1, not on each fade
     * tick.
     */
    private var dimmed = false

/**
     * Since we reuse one callback instance, call pendingCallback when this callback is completed.
     */
    private var pendingCallback: DoneCallback? = null
    /**
     * Always showCallback or hideCallback while set, and cleared before it runs, so it fires at
     * most once.
     */
    private var callback: DoneCallback? = null
    /**
     * Must be assigned before ensureOverlay runs.
     */
    lateinit var locationManager: LocationManager
    /**
     * Set for the whole timed fade; completeFade and cancelFade clear it.
     */
    private var animating = false

/**
     * Clock time at the time of transition start
     */
    private var animationStartTime: Long = 0

    /**
     * alpha value at the time of transition start
     */
    private var startAlpha = 0f

    /**
     * alpha value at the time of transition completion
     */
    private var targetAlpha = 0f

    /**
     * bottom padding of the content view
     */
    private var bottomPadding = 0


    /**
     * transition duration in seconds
     */

    var fadeDuration = 0.4f

    /**
     * task to wait for
     */

    private var task: Task2? = null
    private var content: TaskProgressOverlay? = null
    private var overlay: LocationWaitPage? = null
    private var finishedSignal: EventDispatcher = EventDispatcher()
    @JvmField
    var visibilitySignal: EventDispatcher = EventDispatcher()
    @JvmField
    var alphaSignal: EventDispatcher = EventDispatcher()
    private val background: QuadShape = QuadShape()
    private val ticker = Timer(1)

    /**
     * Progress comes from clock time, not tick count. With fadeDuration 0.4 the span is 400 ms. A
     * fade from 0 to 1 that is 200 ms in gives ratio 0.5 and alpha 0.5. At 450 ms the ratio 1.125
     * is clamped to 1, alpha is set to exactly 1, and then completeFade runs.
     */
    private val fadeListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            val now = Clock.now()
            // A clock that went backwards restarts timing, so the ratio never goes negative.
            if (now < animationStartTime) {
                animationStartTime = now
            }
            var ratio = (now - animationStartTime).toFloat() / (fadeDuration * 1000).toFloat()
            val stopFading = ratio > 1.0f
            if (stopFading) {
                ratio = 1.0f
            }
            alpha = startAlpha + (targetAlpha - startAlpha) * ratio
            if (stopFading) {
                completeFade()
            }
        }
    }

    private val stageResizeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // A hidden screen ignores stage resizes.
            if (!isVisible) {
                return
            }
            val stage = checkNotNull(this@WaitScreen.stage)
            setSize(stage.width.toFloat(), stage.height.toFloat())
            scheduleRender()
        }
    }

    private val stateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFinished()
        }
    }
    /**
     * pendingCallback is cleared before the call, so a show or hide started inside it keeps its
     * own callback.
     */
    private val showCallback = object : DoneCallback {
        override fun onDone(completed: Boolean) {
            val callback = this@WaitScreen.pendingCallback
            this@WaitScreen.pendingCallback = null
            callback?.onDone(completed)
        }
    }
    private val hideCallback = object : DoneCallback {
        override fun onDone(completed: Boolean) {
            val callback = this@WaitScreen.pendingCallback
            this@WaitScreen.pendingCallback = null
            callback?.onDone(completed)
            // When called from cancelFade, animating is still true here, so a cancelled fade-out
            // never hides the container; only a finished or instant fade-out that left alpha at 0
            // does.
            if (!this@WaitScreen.animating && this@WaitScreen.alpha == 0f) {
                this@WaitScreen.isVisible = false
            }
        }
    }
    private val finishedListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            updateFinished()
        }
    }

    /**
     * The background is added first, so content added later draws above it.
     */
    init {
        name = "WaitScreen"
        background.color = 0x142637
        background.name = "background"
        addChild(background)
        setContent(null)
    }

    /**
     * animating is cleared only after the false callback has run.
     */
    private fun cancelFade() {
        if (animating) {
            ticker.reset()
            ticker.event.removeEventListener(fadeListener)
            fireCallback(false)
        }
        animating = false
    }

    /**
     * animating is cleared before the callback, so a show or hide called from it starts a fresh
     * fade instead of cancelling this one.
     */
    private fun completeFade() {
        animating = false
        ticker.reset()
        ticker.event.removeEventListener(fadeListener)
        fireCallback(true)
    }

    /**
     * With alpha already at the target no timer is used: calling show on a fully shown screen
     * reports true at once.
     */
    private fun fadeTo(target: Float) {
        if (animating) {
            cancelFade()
        }
        if (alpha == target) {
            fireCallback(true)
            return
        }
        animationStartTime = Clock.now()
        startAlpha = alpha
        targetAlpha = target
        animating = true
        ticker.event.addEventListener(fadeListener)
        ticker.stop()
        ticker.start()
    }

    private fun fireCallback(completed: Boolean) {
        val callback = this.callback
        this.callback = null
        callback?.onDone(completed)
    }

    fun ensureOverlay(): LocationWaitPage {
        var overlay = this.overlay
        if (overlay == null) {
            overlay = LocationWaitPage(this, locationManager)
            this.overlay = overlay
        }
        return overlay
    }

    fun ensureWaitView(): TaskProgressOverlay {
        var waitView = this.cachedWaitView
        if (waitView == null) {
            waitView = SimpleWaitPage(this)
            this.cachedWaitView = waitView
        }
        return waitView
    }

    /**
     * Cancelling before replacing pendingCallback means the earlier caller is told false rather
     * than dropped.
     */
    fun show(callback: DoneCallback?) {
        if (animating) {
            cancelFade()
        }
        pendingCallback = callback
        this.callback = showCallback
        isVisible = true
        fadeTo(1.0f)
    }

    fun hide(callback: DoneCallback?) {
        if (animating) {
            cancelFade()
        }
        pendingCallback = callback
        this.callback = hideCallback
        val stage = checkNotNull(this.stage)
        // A continuous renderer skips the fade: alpha drops to 0, and hideCallback then also hides
        // the container.
        if (stage.renderer.isContinuous()) {
            alpha = 0f
            fireCallback(true)
            return
        }
        fadeTo(0.0f)
    }

    /**
     * Leaves any running fade and its callbacks as they are.
     */
    fun showImmediately() {
        isVisible = true
        alpha = 1.0f
    }

    fun setBottomPadding(value: Int) {
        bottomPadding = value
    }

    /**
     * Passing the current task again does nothing, and null throws unless no task is set. The
     * finish listener moves to the new task, and the finished flag is recomputed at once.
     */
    fun setTask(value: Task2?) {
        if (this@WaitScreen.task === value) {
            return
        }
        checkNotNull(value)
        this@WaitScreen.task?.onFinishSignal?.removeEventListener(finishedListener)
        val prevTask = this@WaitScreen.task
        this@WaitScreen.task = value
        content?.setTask(value, prevTask)
        value.onFinishSignal.addEventListener(finishedListener)
        updateFinished()
    }

    /** The progress overlay shown now, or null before one is set. */
    fun findOverlay(): TaskProgressOverlay? = content

    /** The wait view shown (the location page start-up sets, or the plain progress page). */
    var mode: TaskProgressOverlay?
        get() = content
        set(value) = setContent(value)

    /** The location page that start-up shows; a finished landscape edit puts it back. */
    val defaultMode: TaskProgressOverlay?
        get() = overlay

    /** The text a wait view shows while its task has no label of its own. */
    val defaultMessage: String
        get() = i18n.Strings.localize("Please wait...")

    fun setMessage(value: String) {
        content?.setDefaultLabel(value)
    }

    /**
     * Views are compared with ==, so an equal view is kept. The old view loses its listener and is
     * detached, and it is removed only while it is still this screen's child.
     */
    fun setContent(value: TaskProgressOverlay?) {
        if (this@WaitScreen.content == value) {
            return
        }
        if (this@WaitScreen.content != null) {
            this@WaitScreen.content!!.changeSignal.removeEventListener(stateListener)
            if (this@WaitScreen.content!!.isAttached) {
                this@WaitScreen.content!!.detach()
                if (this@WaitScreen.content!!.parent == this) {
                    removeChild(this@WaitScreen.content!!)
                }
            }
        }
        if (value != null) {
            value.changeSignal.addEventListener(stateListener)
        }
        this@WaitScreen.content = value
        updateContent()
    }

    /**
     * The view is added before it is sized and attached, and invalidate lets updateLayout apply
     * bottomPadding.
     */
    private fun updateContent() {
        if (isDisposed) {
            return
        }
        val visible = isVisible && parent != null
        val c = this@WaitScreen.content ?: return
        if (c.isAttached == visible) {
            return
        }
        if (!visible) {
            c.detach()
            removeChild(c)
            return
        }
        addChild(c)
        c.setSize(width, height)
        c.attach()
        invalidate()
    }

    /**
     * A finished task whose content is not yet ready stays unfinished until the content's change
     * signal calls this again. A task must already be set.
     */
    private fun updateFinished() {
        val task = checkNotNull(this.task)
        var finished = task.isFinished

        val c = this.content
        if (c != null) {
            finished = finished && c.isReady
        }

        if (this.finished == finished) {
            return
        }
        this.finished = finished
        finishedSignal.dispatch(null)
    }

    fun getOverlay(): LocationWaitPage? {
        return overlay
    }

    fun getTask(): Task2? {
        return task
    }

    /**
     * Only content without a parent is disposed and unset here.
     */
    override fun doDispose() {
        val content = this.content
        if (content != null && content.parent == null) {
            if (!content.isDisposed) {
                content.dispose()
            }
            setContent(null)
        }
        this.overlay = null
        ticker.reset()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (isOnStage) {
            val stage = requireStage()
            setSize(stage.width.toFloat(), stage.height.toFloat())
        }
    }

    /**
     * For example, a fade from 1 to 0 dispatches alphaSignal once, at its first tick.
     */
    override var alpha: Float
        get() = super.alpha
        set(value) {
            val dim = value != 1.0f
            if (dimmed != dim) {
                dimmed = dim
                alphaSignal.dispatch(null)
            }
            super.alpha = value
        }

    /**
     * Resizes follow the stage only while active. Content attachment is then matched to
     * visibility, and visibilitySignal fires.
     */
    override fun onActiveChanged(added: Boolean) {
        val stage = this.stage
        if (stage != null) {
            if (added) {
                stage.sizeChanged.addEventListener(stageResizeListener)
                setSize(stage.width.toFloat(), stage.height.toFloat())
                invalidate()
                scheduleRender()
            } else {
                stage.sizeChanged.removeEventListener(stageResizeListener)
            }
        }
        updateContent()
        visibilitySignal.dispatch(null)
    }

    /**
     * The background fills the area while the content loses bottomPadding: a height of 1000 with
     * padding 120 gives the content 880.
     */
    override fun updateLayout() {
        var width = width
        var height = height
        val c = this.content
        c?.setSize(width, height - bottomPadding)
        background.setSize(width, height)
    }

    companion object
}
