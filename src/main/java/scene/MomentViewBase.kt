/*
 * A base control for showing a moment model. At init it builds a scrolled layout container, an
 * optional overlay and a lazy view. Colour and alpha come from the stage's uiManager, read on
 * stage add and on each uiManager event, after which the subclass's onStageEvent runs. A
 * ScrollMotion cache is attached only while the view has a parent and the world is enabled.
 * Subclasses supply layout, the temperature text field and skin info.
 */
package scene

import app.ui4.BaseControl
import app.ui4.ScrollMotion
import app.layout.ContainerLayout
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.LayoutContainer
import app.text2.TextField
import views.LazyView
import app.landscape.ui2.TimeLabel
import yo.lib.mp.model.location.moment.MomentModel

abstract class MomentViewBase(momentModel: MomentModel) : BaseControl() {
    protected lateinit var scrolledContainer: LayoutContainer
    @JvmField
    var overlay: DisplayObjectContainer? = null
    @JvmField
    protected var updatePending = false
    @JvmField
    var momentModel: MomentModel
    /**
     * Set from the uiManager's alpha and halved while the world is disabled, for example 0.8
     * becomes 0.4; NaN is left as is.
     */
    var alpha2 = 0f
        private set
    private var changeSignal = EventDispatcher()
    @JvmField
    var invalidateSignal = EventDispatcher()
    /**
     * Its index is exposed as cacheSize, which InspectorFolder uses to pick how it animates.
     */
    val displayCache: ScrollMotion = ScrollMotion()
    private var skinVisible = true
    val lazyView: LazyView by lazy {
        LazyView()
    }
    @JvmField
    var isActive = true
    @JvmField
    protected var items = mutableListOf<BaseControl>()
    @JvmField
    protected var scrollState: Rectangle = Rectangle()
    @JvmField
    protected var spacing = 5
    var color2: Int = 0xffffff
        private set
    val cacheSize: Int
        get() = displayCache.index

    init {
        this.momentModel = momentModel
    }

    private val stageListener = ObjectEventListener<Any?> {
        updateColorAndAlpha()
        onStageEvent()
    }

    /**
     * Calls getTemperatureTextField on every access.
     */
    val skin: TextField
        get() = getTemperatureTextField()

    /** The theme's backdrop, drawn below the content and kept at the view's size. */
    var background: rs.lib.mp.pixi.DisplayObject? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            // Inserted at index 0 so it sits below the overlay and content, and sized to the view
            // when it is Sized.
            value?.let { addChildAt(it, 0); (it as? rs.lib.mp.pixi.Sized)?.setSize(width, height) }
        }
    private val backgroundSizeListener = ObjectEventListener<Any?> { (background as? rs.lib.mp.pixi.Sized)?.setSize(width, height) }
    init { onSizeChanged.add(backgroundSizeListener) }

    abstract fun getTemperatureTextField(): TextField

    /**
     * requireStage is used, so this runs only while the view is on stage.
     */
    private fun updateColorAndAlpha() {
        val stage = requireStage()
        val v = stage.uiManager
        color2 = v.getIntProperty("color")
        val a = v.getFloatProperty("alpha")
        // Alpha is halved while the world is disabled
        alpha2 = if (!a.isNaN() && !isWorldEnabled) a * 0.5f else a
    }


    /**
     * Attaches the cache only when the view has a parent and the world is enabled; repeated calls
     * with no change return early.
     */
    private fun updateCacheState() {
        val isSet = parent != null && isWorldEnabled
        if (displayCache.isAttached() == isSet) return
        if (isSet) {
            displayCache.attachView(this)
        } else {
            displayCache.detachView()
        }
    }

    abstract fun layout()

    var isSkinVisible: Boolean
        get() = skinVisible
        set(value) {
            if (skinVisible == value) return
            skinVisible = value
            DisplayUtil.nest(this, lazyView, value)
        }

    protected abstract fun createSkinInfo(): TimeLabel?

    protected abstract fun onStageEvent()

    protected fun refresh() {
        updateColorAndAlpha()
        layout()
    }

    val skinModel: TimeLabel?
        get() = createSkinInfo()

    /**
     * Skipped if doInit never ran.
     */
    override fun doDispose() {
        if (!isInitialized()) return
        displayCache.dispose()
    }

    override fun doInit() {
        setConsumesMotion(true)
        scrolledContainer = LayoutContainer(ContainerLayout()).apply {
            name = "container"
            setSkipInvisible(false)
        }
        displayCache.apply {
            isInverted = true
            lockBottom = true
        }

        // Add order puts the overlay under the container and the lazy view on top.
        overlay?.let { addChild(it) }
        addChild(scrolledContainer)
        if (skinVisible) addChild(lazyView)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateColorAndAlpha()
        requireStage().uiManager.eventDispatcher.addEventListener(stageListener)
        updateCacheState()
    }

    override fun doStageRemoved() {
        // Detached before super runs, while requireStage can still reach the stage.
        requireStage().uiManager.eventDispatcher.removeEventListener(stageListener)
        updateCacheState()
        super.doStageRemoved()
    }

    /**
     * True only when super handled the event and the cache is not being dragged.
     */
    override fun handleMotion(e: PixiEvent): Boolean {
        if (!super.handleMotion(e)) return false
        if (!displayCache.isDragging) return true
        return false
    }

    override var isWorldEnabled: Boolean
        get() {
            return super.isWorldEnabled
        }
        set(value) {
            if (super.isWorldEnabled == value) return
            super.isWorldEnabled = value
            updateCacheState()
            // refresh reads stage properties, so it is deferred off stage; doStageAdded reads them
            // later.
            if (stage != null) refresh()
        }
}
