/*
 * Tracks two derived states and pushes changes to them down through child parts. A part is active
 * when it is visible, has a parent, is on stage and its parent part is active. It is in effective
 * play when it is active, its isPlay is set and its parent part is in effective play. Size changes
 * go through setSize, which resizes the hit rect, dispatches sizeEvent and queues a render while
 * active. render runs onRenderStart, then updateLayout, then the lazy event, and then applies
 * clipping.
 */
package app.ui3

import app.telemetry.CrashReporting
import app.core.DebugFlags
import app.core.Log2
import core.Property
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sized
import math.MathUtil

open class ContainerPart: DisplayObjectContainer(), Sized {

    /**
     * Set on every real size change and cleared by render after layout, so subclasses can tell
     * whether the coming layout follows a resize.
     */
    protected var sizeDirty = false
    /**
     * Cached result of refreshPlay; children read their parent's value, which is why propagatePlay
     * refreshes from the top down.
     */
    private var effectivePlay: Boolean = false
    private var clipping = false
    private var active = false
    var sizeEvent = EventDispatcher()
    var playEvent = EventDispatcher2()
    private val lazyEvent = lazy { EventDispatcher() }
    /**
     * False means a render is awaited: enqueueRender clears it and scheduleRender sets it again
     * before rendering. It starts true, so a new part is not invalid.
     */
    private var renderPending: Boolean = true
    protected var renderOnShow: Boolean = true
    private val clipBounds = lazy { Rectangle() }
    /**
     * NaN until the first setSize; scheduleRender skips render while width is still NaN.
     */
    private var width: Float = Float.NaN
    private var height: Float = Float.NaN
    /**
     * Goes through setWidth and getWidth, so subclass overrides also apply to reads and writes
     * made through the Property.
     */
    private val widthAccessor: Property<Float> = object: Property<Float> {
        override fun set(value: Float) {
            setWidth(value)
        }

        override fun get(): Float {
            return this@ContainerPart.getWidth()
        }

    }
    private val heightAccessor: Property<Float> = object: Property<Float> {
        override fun set(value: Float) {
            setHeight(value)
        }

        override fun get(): Float {
            return this@ContainerPart.getHeight()
        }

    }
    /**
     * playEvent fires before refreshPlay, so listeners see the new isPlay while effective play
     * still holds its old value.
     */
    var isPlay: Boolean = true
        set(value) {
            if (field == value) return

            field = value
            playEvent.dispatch()
            refreshPlay()
        }


    private fun refreshPlay() {
        // For example, active with isPlay true under a parent part whose effective play is false
        // gives false.
        var play = isActive() && isPlay
        val parent = parent
        if (parent is ContainerPart) {
            parent?.let { parentPart ->
                play = play && parentPart.effectivePlay
            }
        }

        // Stopping when nothing changed also ends the walk down the tree.
        if (effectivePlay == play) return

        setEffectivePlay(play)

        propagatePlay()
    }

    private fun refreshActive() {
        var active = isVisible && parent != null && isOnStage
        val parent = parent
        if (parent is ContainerPart) {
            parent?.let { parentPart ->
                active = active && parentPart.isActive()
            }
        }

        if (isActive() == active) return

        setActive(active)

        // Children recompute while this part's play is still old; refreshPlay below corrects them
        // if this part's play changes.
        propagateActive()

        refreshPlay()
    }

    private fun getClipBounds(): Rectangle {
        return clipBounds.value
    }

    private fun propagatePlay() {
        val children = getChildren()
        for (i in 0 until children.size) {
            // Only ContainerPart children take part; other display objects are skipped.
            getChildAt(i).let { child ->
                (child as? ContainerPart)?.let {
                    if (it.isDisposed) return
                    it.refreshPlay()
                }
            }
        }
    }

    private fun propagateActive() {
        val children = getChildren()
        for (i in 0 until children.size) {
            getChildAt(i).let { child ->
                (child as? ContainerPart)?.let {
                    if (it.isDisposed) return
                    it.refreshActive()
                }
            }
        }
    }

    open fun isActive(): Boolean {
        return active
    }

    override fun setSize(width: Float, height: Float) {
        // The same size again fires no event and queues no render.
        if (MathUtil.isEqual(this.width, width) && MathUtil.isEqual(this.height, height)) return

        if (DebugFlags.isDebug && height < 0) {
            CrashReporting.instance.reportError(IllegalStateException("height is less than zero"))
        }

        sizeDirty = true
        this.width = width
        this.height = height
        // An interactive part gets a hit rect on its first sizing; an existing hit rect is resized
        // in place.
        if (isInteractive && hitRect == null) {
            hitRect = Rectangle(0f, 0f, width, height)
        }
        hitRect?.let { hitRect ->
            hitRect.width = width
            hitRect.height = height
        }
        // An inactive part queues nothing here; setActive queues a render on activation when
        // renderOnShow is set.
        if (isActive()) {
            enqueueRender()
        }
        sizeEvent.dispatch(null)
    }


    fun getHeightAccessor(): Property<Float> {
        return heightAccessor
    }

    fun getLazyEvent(): EventDispatcher {
        return lazyEvent.value
    }

    fun getWidthAccessor(): Property<Float> {
        return widthAccessor
    }

    override fun setHeight(height: Float) {
        setSize(this.width, height)
    }

    override fun setWidth(width: Float) {
        setSize(width, this.height)
    }

    override fun getWidth(): Float {
        return width
    }

    override fun getHeight(): Float {
        return height
    }

    fun enqueueRender() {
        // Cleared even when off stage, so isInvalid reports the part although the batch renderer
        // was never given it.
        renderPending = false
        if (!isOnStage) return
        requireStage().batchRenderer.scheduleValidation(this)
    }

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        // NaN is rejected here, while setSize accepts it.
        if (width.isNaN()) {
            Log2.log("width is NaN, skipped")
            return
        }
        if (height.isNaN()) {
            Log2.log("height is NaN, skipped")
            return
        }

        if (MathUtil.isEqual(this.x, x) && MathUtil.isEqual(this.y, y) && MathUtil.isEqual(
                this.width,
                width
            ) && MathUtil.isEqual(this.height, height)
        ) return

        this.x = x
        this.y = y
        setSize(width, height)
    }

    override fun doDispose() {
        // Drops only this part's active flag and fires onActiveChanged(false); children are not
        // refreshed.
        setActive(false)
    }

    override fun doStageAdded() {
        // Active is refreshed first because play depends on it.
        refreshActive()
        refreshPlay()
    }

    override fun doStageRemoved() {
        refreshActive()
        refreshPlay()
    }

    override var isVisible: Boolean
        get() {
        return super.isVisible
    }

        set(value) {
        if (isVisible == value) return
        super.isVisible = value
        refreshActive()
    }

    fun invalidate() {
        scheduleRender()
    }

    /** Lays the part out again at the next validation pass (onRenderStart runs then). */
    fun invalidateLayout() = enqueueRender()

    protected fun isEffectivePlay(): Boolean {
        return effectivePlay
    }

    /**
     * Places the part's pieces for its current size; render calls it after onRenderStart, and a
     * skinned container after sizing its skin.
     */
    open fun updateLayout() {
    }

    protected open fun onRenderStart() {

    }

    protected open fun onPlayChanged(play: Boolean) {
    }

    protected open fun render() {
        // Layout runs only while active, but clipping is applied in either case.
        if (isActive()) {
            onRenderStart()
            updateLayout()
            sizeDirty = false
            getLazyEvent().dispatch(null)
        }
        if (clipping) {
            getClipBounds().setBounds(0f, 0f, getWidth(), getHeight())
            clipRect = getClipBounds()
        } else if (clipBounds.isInitialized() && clipRect === clipBounds.value) {
            clipRect = null
        }
    }

    fun setBoundsRect(b: Rectangle) {
        setBounds(b.x, b.y, b.width, b.height)
    }

    fun setClipping(clipping: Boolean) {
        if (this.clipping == clipping) return
        this.clipping = clipping
        enqueueRender()
    }

    protected open fun onActiveChanged(value: Boolean) {
    }

    protected fun setEffectivePlay(value: Boolean) {
        if (effectivePlay == value) return
        effectivePlay = value
        onPlayChanged(value)
    }

    protected open fun setActive(value: Boolean) {
        if (this.active == value) return
        this.active = value
        onActiveChanged(value)
        // With renderOnShow false, a subclass must request its first render itself.
        if (value && renderOnShow) {
            enqueueRender()
        }
    }

    /** Invalid while it or a part below it waits for a render, so a tree walk reaches a queued nested part. */
    fun isInvalid(): Boolean = !renderPending || getChildren().any { it is ContainerPart && it.isInvalid() }

    fun scheduleRender() {
        if (!isOnStage) return
        threadController.checkThread()
        // Returns if a render was already taken or the part is disposed; otherwise it renders at
        // once, on the checked thread.
        if (renderPending || isDisposed) return

        renderPending = true
        // No render happens before the part's first size is set.
        if (!width.isNaN()) {
            render()
        }
    }
}
