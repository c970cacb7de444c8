package app.tablet

import app.alarm.AlarmSnoozeView
import app.badge.SoccerBallWidget
import app.ui3.ContainerPart
import app.ui4.UiButton
import controller.LandscapeEventHandler
import app.copyright.CopyrightBar
import app.header.HeaderBar
import app.landscape.ui2.PullRefreshController
import app.main.LandscapeQuasaRel
import app.main.StartupController
import app.main.YoWindow
import app.theme.App
import app.ui4.BaseControl
import app.ui4.PerformanceMonitor
import app.ui4.Bounds
import landscape2.Landscape
import landscape2.LandscapeView2
import app.main.LandscapeContainer
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.LayoutContainer
import app.layout.VerticalLayout
import app.layout.ContainerLayout

/**
 * The weather home screen on the stage, the base of the phone and tablet layouts. Preloading
 * builds the children once (createChildren, then doCreate); every validation and every update
 * lays them out again through onResized; the layouts release their children in the container's
 * doBeforeChildrenDispose.
 */
abstract class WeatherHomeView(val view: App) : BaseControl() {
    /**
     * True once preload has built the children; a screen disposed before that has none to
     * release.
     */
    var isPreloaded = false
        private set

    val isCreated: Boolean
        get() = isPreloaded

    /**
     * The screen's time mode; 2 hides the header, the forecast panel and the time bar.
     */
    var timeOffset = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * The top edge of the HUD on the stage, which buttons and panels below it compare themselves
     * with.
     */
    val hudReadConflict = Bounds()

    /**
     * The bounds the HUD buttons are kept within.
     */
    fun getButtonBounds(): Bounds = hudReadConflict

    /**
     * The HUD layer, added first so the screen's other children draw above it.
     */
    val hud = Hud()
    lateinit var headerBar: HeaderBar
    lateinit var topBar: TopBar
    lateinit var bottomInsetBar: QuadShape
    val copyrightBar by lazy { CopyrightBar(this) }

    /**
     * The translucent fill behind the HUD, sized to the whole screen while it has a parent.
     */
    val glassFill = QuadShape().apply { name = "glassFill" }

    /** The HUD's flow of bars (forecast panel, time bar, indicators, actions); the phone layout fills it. */
    val backgroundBarFlow = DisplayObjectContainer()

    /** Shows or hides the glass fill at once, with no fade (the alarm prompt dims the landscape). */
    fun setGlassVisibleSimple(visible: Boolean) {
        glassFill.isVisible = visible
    }

    /**
     * Puts the glass over the landscape at child [index] (an editor draws its own marks above it),
     * or takes it away.
     */
    fun setGlassVisible(visible: Boolean, index: Int = 1) {
        if (!visible) {
            if (glassFill.parent === this) removeChild(glassFill)
            return
        }
        if (glassFill.parent == null) addChildAt(glassFill, index)
        glassFill.setSize(width, height)
        requestLayout()
    }

    /**
     * The main window's landscape controller, and the landscape it shows under the screen.
     */
    lateinit var landscapeController: LandscapeQuasaRel
    val landscape: Landscape
        get() = landscapeController.nest.landscape

    /**
     * The landscape side of the screen as the window reaches it: the nest, the landscape it
     * shows and the controller that pauses it.
     */
    val landscapeContainer: LandscapeContainer by lazy { LandscapeContainer(landscapeController) }

    // The layouts build these in createChildren or doCreate and release them in
    // doBeforeChildrenDispose.
    lateinit var forecastPanelController: LicenseTimeController
    lateinit var timeBarController: ViewManager
    lateinit var temperatureIndicatorController: TopBarController
    lateinit var inspectorFolderController: InspectorController
    lateinit var infoFlowController: InfoFlowLayer
    lateinit var liveButtonController: LiveButton
    lateinit var precipitationChanceController: PrecipitationChance
    lateinit var refreshSwitchController: PullRefreshController
    lateinit var landscapeViewButtonsController: LandscapeEditButtons
    lateinit var alarmPromptController: AlarmSnoozeView
    val debugPanelController by lazy { DebugPanel(view) }

    /**
     * The frame-rate monitor ("NanoMonitor") that the layouts show while the debug option asks
     * for it.
     */
    val nanoMonitor by lazy { PerformanceMonitor() }

    lateinit var landscapeButton: LandscapeButton
    lateinit var landActionsButton: LandscapeActionsButton
    lateinit var reportWeatherButton: ReportWeatherButton
    lateinit var radarButton: RadarButton
    lateinit var alertButton: AlertButton
    val forecastButtons = ForecastButtonPanel()

    /**
     * The row of landscape action buttons: with no content, the buttons added to it are laid side
     * by side and it takes their size.
     */
    val actionsContainer: SkinnedContainer = object : SkinnedContainer(null) {
        override fun layoutEmpty() {
            val buttons = ArrayList(children.filter { it.isVisible })
            buttons.forEach { (it as? BaseControl)?.validateLayout() }
            val size = ContainerLayout().layout(buttons, null, null)
            applySize(size.width, size.height, false)
        }
    }
    val leftContainer = SkinnedContainer(null)
    val topContainer = SkinnedContainer(null)
    val bottomContainer = LayoutContainer(VerticalLayout())

    /**
     * True while the window is in its regular mode (not editing a landscape); the HUD's controls
     * are enabled only then.
     */
    val isRegularSubscription: Boolean
        get() = view.win.mode == YoWindow.UiMode.REGULAR

    /**
     * Where the content below the HUD rows starts, set by each layout pass; the info flow is
     * placed from there.
     */
    var contentTop = 0f

    /**
     * Room kept free below the header for a page laid over the screen (the sky-edge slider); the
     * layout starts the HUD rows below it. Set with setTopInset.
     */
    var topPadding = 0f
        private set

    fun setTopInset(inset: Int) {
        topPadding = inset.toFloat()
        requestLayout()
    }

    /** The footer: the copyright bar at the screen's foot, which the layout counts into the footer height. */
    fun getFooter(): CopyrightBar = copyrightBar

    private var tutorialPanel: TutorialPanelView? = null

    /**
     * The swipe-down hint, made and added above the screen's children the first time it is asked
     * for.
     */
    fun getTutorialPanel(): TutorialPanelView {
        return tutorialPanel ?: TutorialPanelView().also {
            tutorialPanel = it
            addChild(it)
        }
    }

    private val uiScale: Float
        get() = requireStage().uiManager.scale

    /**
     * Spacing of the phone layout: around the HUD rows, and at their start edge.
     */
    val hudPadding: Float
        get() = 8 * uiScale
    val hudPaddingStart: Float
        get() = 16 * uiScale

    /** The space between neighbouring buttons of a row. */
    val gap: Float
        get() = hudPadding

    /**
     * Spacing of the tablet layout: at the side edges, and below each block.
     */
    val sidePadding: Float
        get() = 16 * uiScale
    val bottomPadding: Float
        get() = 8 * uiScale

    /**
     * Fires after every layout of the children, for guides and hints placed over them.
     */
    val layoutChanged = EventDispatcher()

    /**
     * Lays the screen out again when a child changes its size.
     */
    @JvmField
    val layoutListener = ObjectEventListener<Any?> { requestLayout() }

    /**
     * Builds the children once; later calls do nothing.
     */
    fun preload(preloadTask: StartupController) {
        if (isPreloaded) return
        isPreloaded = true
        // The landscape the preload loaded goes into the window's own nest, below the HUD.
        val context = preloadTask.landscapeContext
        val nest = LandscapeView2(context)
        landscapeController = LandscapeQuasaRel(view, nest, context)
        addChild(nest)
        landscapeController.start(preloadTask.landscape)
        addChild(hud)
        createChildren()
        doCreate()
        requestLayout()
    }

    protected open fun createChildren() {
    }

    protected open fun doCreate() {
    }

    /**
     * Lays the children out now, for the current size.
     */
    fun update() {
        if (!isPreloaded) return
        onResized()
        layoutChanged.fire(null)
    }

    protected open fun onResized() {
    }

    /**
     * Lays the children out on the next validation.
     */
    fun requestLayout() {
        invalidate()
    }

    fun refreshLayout() {
        requestLayout()
    }

    /** The view that takes the landscape's touches; a running game switches it off. */
    val eventBox: DisplayObject
        get() = landscapeContainer.content

    private var gameView: DisplayObject? = null

    fun isLoaded(): Boolean = isPreloaded

    /** Shows a game over the landscape, below the HUD. */
    fun addGame(game: DisplayObject) {
        removeGameView()
        gameView = game
        addChildAt(game, getChildren().indexOf(hud))
        // The screen's layout gives the game its bounds now: the game lays itself out from them as it starts.
        requestLayout()
        validate()
    }

    fun removeGameView() {
        val game = gameView ?: return
        gameView = null
        if (game.parent === this) removeChild(game)
    }

    fun refresh() {
        requestLayout()
    }

    override fun onValidate() {
        super.onValidate()
        if (isPreloaded) {
            onResized()
            layoutChanged.fire(null)
        }
    }

    /** The running game as the part it is, for the screens to place; null with no game. */
    val gameViewOrNull: ContainerPart?
        get() = gameView as? ContainerPart

    /** Takes the button rows' actions and keeps the overlay they open over the landscape. */
    val landscapeEventHandler = LandscapeEventHandler()
    val settings: LandscapeEventHandler
        get() = landscapeEventHandler
    val landscapeSettings: LandscapeEventHandler.OverlayController
        get() = landscapeEventHandler.controller

    /** A press on the alert count renders the landscape again. */
    val landscapeRefreshAction = ObjectEventListener<Any?> { landscapeContainer.content.invalidate() }

    /** The alert count, made the first time it shows (off portrait or in time-offset mode 2). */
    var alertCount: AlertCountController? = null

    /** The inspector's mode switch, made the first time a past or future moment shows in time-offset mode 2. */
    var inspectorButton: Route? = null

    /** Debug-only button in the actions row. */
    val testButton by lazy { UiButton().apply { name = "round-button"; setConsumesMotion(true) } }

    /** Debug-only strip over the landscape's foot while the have-fun ball shows. */
    val arrowButton by lazy { QuadShape().apply { name = "arrowButton" } }

    /** Theme colour key of the HUD's round buttons. */
    val buttonTheme = "color"

    /** Extra space kept free above the screen's bottom, below the landscape. */
    var layoutMode = 0f

    /** The have-fun ball at the landscape's foot; started on its first attach. */
    val alarmSnoozeViewOrNull by lazy { SoccerBallWidget(view) }

    /** A double touch on the landscape opens or closes the HUD; the touch goes no further. */
    fun onDoubleTouch(e: rs.lib.mp.event.Event) {
        e.consumed = true
        hud.setOpen(!hud.isOpen())
        requestLayout()
    }

    /** The safe-area insets changed: the bars are laid out clear of them again. */
    fun onSafeInsetsChange() {
        requestLayout()
    }

    /** The window entered or left landscape editing, which enables or disables the HUD's controls. */
    fun onWindowModeChange() {
        requestLayout()
    }

    companion object {
        @JvmStatic
        fun forwardEventConsumed(view: WeatherHomeView, e: rs.lib.mp.event.Event) = view.onDoubleTouch(e)

        @JvmStatic
        fun onTimeBarUpdated(view: WeatherHomeView) = view.onSafeInsetsChange()

        @JvmStatic
        fun onTimeIndicatorUpdated(view: WeatherHomeView) = view.onWindowModeChange()
    }

}
