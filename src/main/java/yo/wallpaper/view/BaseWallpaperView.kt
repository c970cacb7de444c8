/*
 * Builds and owns the wallpaper's display tree: a landscape layer holding the LandscapeView2, a
 * HUD with the selection indicator and landscape panel, and a dark glass and top cover that are
 * created lazily. setupLandscape must run once, with the view already on a stage, before any
 * layout. It wires listeners, and most of them only call invalidateLayout. The sun/moon listener
 * instead re-tints the dark glass. The initialized flag it sets tells doBeforeChildrenDispose
 * whether there is anything to unwire. Subclasses supply createInspector and the positioning, and
 * use the helpers here for scrolling, locking, pausing and the dark glass alpha.
 */
package yo.wallpaper.view

import animator.Tween
import app.landscape.ui2.LandscapePanel
import app.landscape.ui2.TopCoverRenderable
import app.ui3.ContainerPart
import valrilio.ArmatureView
import landscape.LandscapeContext
import landscape2.Landscape
import landscape2.LandscapeChangeEvent
import landscape2.LandscapeView2
import math.MathUtil
import app.tablet.WallpaperLandscapePanel
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.QuadShape
import screen.ScreenInfo
import landscape.pixi.tween.DisplayObjectTweens
import app.ui4.BaseControl
import app.ui4.PerformanceMonitor
import app.theme.UiSchemeController
import app.android.DeviceUtils
import yo.wallpaper.Wallpaper

abstract class BaseWallpaperView(var engine: Wallpaper.WallpaperEngine) : ContainerPart() {

    protected var landscapeLayer: DisplayObjectContainer = DisplayObjectContainer()
    private var bottomCover: QuadShape = QuadShape()
    private var topCover: TopCoverRenderable? = null
    @JvmField
    protected var darkGlass: QuadShape? = null
    lateinit var landscapeController: LandscapeController

    private var initialized = false
    private lateinit var landscapeNest: LandscapeView2
    protected lateinit var hud: BaseControl
    protected lateinit var landscapePanel: LandscapePanel
    protected lateinit var selectionIndicator: BitmapCache
    protected lateinit var nanoMonitor: PerformanceMonitor

    protected var bottomInset = 0
    private var scrollOffset = 0f
    private var scrollTween: Tween? = null
    protected var topMargin = 0
    private var locked = false
    protected lateinit var mirror: ArmatureView
    @JvmField
    protected var paused = false

    private lateinit var uiSchemeController: UiSchemeController

    private val landscapeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            invalidateLayout()
        }
    }

    private val panelListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            invalidateLayout()
        }
    }

    private val stageListener: (LandscapeChangeEvent) -> Unit = { _ -> invalidateLayout() }

    private val sunMoonListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(ev: DeltaEvent) {
            val glass = darkGlass
            if (glass != null) {
                updateDarkGlassAlpha(glass)
            }
        }
    }

    /**
     * Maps sun elevation linearly from the range 3..5 onto alpha 0..1, so an elevation of 4 gives
     * alpha 0.5. Used both by the sun/moon listener and by subclass layout.
     */
    protected fun updateDarkGlassAlpha(darkGlass: QuadShape) {
        val sunMoon = getLandscapeContext().astro.sunMoonState
        val y = sunMoon.sunPosition.elevation
        val alpha = MathUtil.map(y.toFloat(), 3f, 5f, 0f, 1f)
        darkGlass.alpha = alpha
    }

    protected abstract fun createInspector()


    /**
     * Vertices 0 and 1 get ARGB 0 (transparent) and vertices 2 and 3 get opaque black, so the quad
     * fades from one edge to the other.
     */
    init {
        val bot = bottomCover
        bot.name = "bottom_cover"
        bot.setVertexArgb(0, 0)
        bot.setVertexArgb(1, 0)
        bot.setVertexArgb(2, -16777216/*black-opaque*/)
        bot.setVertexArgb(3, -16777216/*black-opaque*/)
    }

    /**
     * Order matters: the nest must exist before the controller that drives it. The controller is
     * started before the layers are assembled. The stage lookup at the end throws if the view is
     * not yet attached to a stage.
     */
    fun setupLandscape(landscape: Landscape) {
        val context = engine.landscapeContext
        landscapeNest = LandscapeView2(context)
        landscapeNest.landscapeChanged.addEventListener(stageListener)
        Log2.i("Wallpaper, landscapeNest=$landscapeNest")
        landscapeController = LandscapeController(engine, landscapeNest, engine.landscapeContext)
        landscapeController.start(landscape)
        landscapeController.actions.callback = AlarmListLauncher

        // From here on the lateinit landscape fields are set, and doBeforeChildrenDispose relies
        // on this flag before touching them.
        initialized = true

        // layers
        addChild(landscapeLayer)
        nanoMonitor = PerformanceMonitor()
        Clock.getMainThread().post { isDisposed }
        // The top inset is truncated to an Int before the dp-to-px conversion.
        topMargin = ScreenInfo.getInstance().topInset.let { DeviceUtils.dpToPx(it.toInt()) }

        val landscapeView = landscapeNest
        landscapeLayer.addChild(landscapeView)

        hud = BaseControl()
        addChild(hud)

        selectionIndicator = BitmapCache(this)
        // The indicator lives under hud from the start; setLocked only toggles its visibility.
        DisplayUtil.nest(hud, selectionIndicator, true)

        // The mirror is bound to the same nest but is not added here; subclass layout nests it
        // into landscapeLayer only when shifting is active.
        val mirror = ArmatureView()
        mirror.setArmature(landscapeNest)
        this.mirror = mirror

        landscapePanel = WallpaperLandscapePanel(landscapeNest)
        hud.addChild(landscapePanel)
        landscapePanel.onVisibleChanged.add(landscapeListener)
        landscapePanel.onSizeChanged.add(panelListener)
        // Context changes re-tint the dark glass only if it has already been created.
        getLandscapeContext().changeEvent.add(sunMoonListener)
        createInspector()

        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val uiManager = stage.uiManager
        val schemeController = UiSchemeController(uiManager, landscapeNest)
        schemeController.attach()
        uiSchemeController = schemeController

        threadController.deferrer.scheduleApply()
    }

    fun getLandscapeContext(): LandscapeContext {
        return landscapeController.context
    }

    protected fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * Created on first request and cached in darkGlass, so the sun/moon listener can find it
     * afterwards. All four vertices share one ARGB value, which gives a uniform tint.
     */
    protected fun getDarkGlass(): QuadShape {
        var glass: QuadShape? = darkGlass
        if (glass == null) {
            val qb = QuadShape()
            glass = qb
            qb.name = "darkGlass"
            val shader = qb
            shader.setVertexArgb(0, 1610612736)
            shader.setVertexArgb(1, 1610612736)
            shader.setVertexArgb(2, 1610612736)
            shader.setVertexArgb(3, 1610612736)
            darkGlass = glass
        }
        return glass
    }

    /**
     * Lazily created once and cached in the field; later calls return the same instance.
     */
    protected fun getTopCover(): TopCoverRenderable {
        var topCover: TopCoverRenderable? = topCover
        if (topCover == null) {
            topCover = TopCoverRenderable()
            this.topCover = topCover
            topCover.name = "top_cover"
        }
        return topCover
    }

    /**
     * Unchanged values are ignored; a change triggers a relayout, where subclasses hide the dark
     * glass while paused.
     */
    fun setPaused(isPaused: Boolean) {
        if (paused == isPaused) return;
        paused = isPaused;
        invalidateLayout()
    }

    /**
     * An offset equal to the stored one returns early, so repeated layouts do not restart the
     * tween. While the renderer is paused the layer jumps directly and one frame is requested.
     * Otherwise the first call only creates the 250 ms tween and jumps. Later calls retarget the
     * tween, cancel any running one and restart it, so going from 0 to -40 animates over 250 ms.
     */
    protected fun setScrollOffset(offset: Float) {
        if (scrollOffset == offset) {
            return
        }

        scrollOffset = offset
        val renderer = requireStage().renderer
        if (renderer.isPaused) {
            landscapeLayer.y = offset
            renderer.requestFrame()
        } else {
            val tween = scrollTween
            if (tween == null) {
                val newTween = DisplayObjectTweens.yTween(landscapeLayer)
                newTween.setDuration(250L)
                scrollTween = newTween
                landscapeLayer.y = offset
            } else {
                tween.setTarget(offset)
                if (tween.isRunning()) {
                    tween.cancel()
                }
                tween.start()
            }
        }
    }

    fun getLandscape(): Landscape {
        return landscapeNest.landscape
    }

    /**
     * Locking shows the selection indicator, unlocking hides it, and either way the layout is
     * redone.
     */
    fun setLocked(isLocked: Boolean) {
        if (locked == isLocked) return
        locked = isLocked
        selectionIndicator.isVisible = isLocked
        invalidateLayout()
    }


    /**
     * A null landscape gives false; a landscape whose info is null throws instead.
     */
    protected fun isSkyOrOcean(landscape: Landscape?): Boolean {
        if (landscape == null) return false
        val info = landscape.info ?: throw IllegalStateException("Required value was null.")
        val id = info.id
        return id == "com.yowindow.sky" || id == "com.yowindow.ocean"
    }


    /**
     * Runs only after setupLandscape has completed its wiring. It removes each listener that
     * setupLandscape added and detaches the scheme controller before stopping the landscape
     * controller.
     */
    override fun doBeforeChildrenDispose() {
        if (initialized) {
            landscapeNest.landscapeChanged.removeEventListener(stageListener)
            landscapePanel.onVisibleChanged.remove(landscapeListener)
            landscapePanel.onSizeChanged.remove(panelListener)
            getLandscapeContext().changeEvent.remove(sunMoonListener)
            uiSchemeController.detach()
        }
        if (initialized) {
            landscapeController.stop()
        }
    }
}
