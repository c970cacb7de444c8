/*
 * Builds and lays out the phone HUD of the weather home screen on top of WeatherHomeView.
 * createChildren creates the controllers, buttons and containers and wires the first of them into
 * hud and backgroundBarFlow. onResized then positions them from the current size, orientation, RTL
 * setting, insets and timeOffset, and adds further views lazily the first time they are needed.
 * Layout is a top-down stack: the header, forecast panel and time bar advance headerY, then two
 * column cursors (hudBottom and sideBottom) and a running maximum (contentBottom) decide where
 * each later element goes and how tall the HUD becomes. Tutorial state read from the options, kept
 * current by a listener registered after creation, decides whether HUD buttons are enabled.
 */
package app.tablet

import app.landscape.ui2.PullRefreshController
import app.alarm.AlarmSnoozeView
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.flags.Flags
import app.header.HeaderBar
import app.inspector.PhoneInspector
import app.landscape.ui2.TemperatureIndicator
import i18n.Strings
import app.theme.App
import app.scene.WeatherStage
import app.ui4.UiButton
import color.ColorTransform
import kotlin.math.floor
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

open class PhoneScreen(view: App) :
    WeatherHomeView(view) {
    /**
     * Starts true and is overwritten by refreshTutorialState once the task posted from
     * createChildren runs. Together with isRegularSubscription it decides whether HUD buttons are
     * enabled.
     */
    private var tutorialComplete = true

    /**
     * The HUD's bottom layer, under the header, and the flow above it holding the forecast panel,
     * the time bar, the indicators and the action buttons.
     */
    private lateinit var timeBarContainer: DisplayObjectContainer

    /**
     * Alert button placed in the actions container while the stage is not in portrait.
     */
    private var secondaryPanel: UiButton? = null

    /**
     * Added to YoModel.options.onChange inside a Clock post from createChildren, and removed by a
     * Clock post during disposal. On each options change it rereads the tutorial state and then
     * posts a menu visibility update. Both the handler and the posted block return early once the
     * screen is disposed, because the posted work can run after disposal.
     */
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (isDisposed) return
            refreshTutorialState()
            // Update menu visibility on the UI thread.
            threadController.post {
                if (isDisposed) return@post
                updateMenuVisibility()
            }
        }
    }

    /**
     * Menu button shown in the actions container while the stage is not in portrait.
     */
    private var menuButton: UiButton? = null

    /**
     * Must run on the Clock thread, which the assertion checks. Debug, screenshot and demo modes
     * count as a completed tutorial, so buttons are not held disabled in those modes. The
     * visibility update is deferred through threadController.runLater and is skipped if the screen
     * is disposed in between.
     */
    private fun refreshTutorialState() {
        Clock.get().assertThread()
        tutorialComplete = GeneralOptions.isTutorialComplete
                || DebugFlags.debug || DebugFlags.screenshotMode || DebugFlags.demoMode
        threadController.runLater {
            if (isDisposed) return@runLater
            updateMenuVisibility()
        }
    }

    private fun updateMenuVisibility() {
        // Buttons are enabled only when both conditions hold. If either the tutorial is incomplete
        // or the subscription is not regular, they are disabled. Called from the options listener,
        // from refreshTutorialState and at the start of each onResized.
        hud.setButtonsEnabled(tutorialComplete && isRegularSubscription)
    }

    /**
     * Controllers are built first, then hud receives timeBarContainer, headerBar and
     * backgroundBarFlow in that order. Here backgroundBarFlow only gets the forecast panel, time
     * bar, temperature indicator, forecastButtons and actionsContainer. The inspector, alert
     * count, live button, refresh view and several others are nested by onResized the first time
     * it needs them.
     */
    override fun createChildren() {
        headerBar = HeaderBar(view.screen)
        topBar = TopBar()
        bottomInsetBar = QuadShape().apply { name = "bottomBar" }
        forecastPanelController =
            LicenseTimeController(view)
        timeBarController =
            ViewManager(view)
        temperatureIndicatorController =
            TopBarController(this)
        // The inspector and its temperature indicator are both built from the same moment model of
        // the client item state.
        val model = view.clientItemState.momentModel
        inspectorFolderController = InspectorController(
            this,
            PhoneInspector(model),
            TemperatureIndicator(model)
        )

        infoFlowController = InfoFlowLayer(this)
        liveButtonController = LiveButton(this)
        refreshSwitchController = PullRefreshController(this)
        precipitationChanceController =
            PrecipitationChance(this)
        // The same landscapeEventHandler is removed from this container in
        // doBeforeChildrenDispose, so the add and the remove must stay paired.
        precipitationChanceController.container.onAction.add(landscapeEventHandler)
        landscapeViewButtonsController = LandscapeEditButtons(this)
        alarmPromptController = AlarmSnoozeView(this)

        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(headerBar)
        hud.addChild(backgroundBarFlow)

        // The forecast panel view receives the time bar view as its timeBar before either is added
        // to the flow. onResized later fetches the same two views through the same accessors.
        forecastPanelController.getOrCreateView().timeBar = timeBarController.getViewOrCreate()
        backgroundBarFlow.addChild(forecastPanelController.getOrCreateView())
        backgroundBarFlow.addChild(timeBarController.getViewOrCreate())
        backgroundBarFlow.addChild(temperatureIndicatorController.obtainView())
        backgroundBarFlow.addChild(forecastButtons)

        // These buttons are only created here. onResized appends each one to actionsContainer when
        // it has no parent; the report and radar buttons are appended only if they are visible at
        // that moment.
        landscapeButton =
            LandscapeButton(view)
        landActionsButton =
            LandscapeActionsButton(view)
        reportWeatherButton =
            ReportWeatherButton(view)
        radarButton = RadarButton(view)
        backgroundBarFlow.addChild(actionsContainer)
        actionsContainer.onAction.add(landscapeEventHandler)
        alertButton = AlertButton(view).apply {
            isVisible = false
            // The button stays hidden until its visibility changes, and layoutListener
            // reacts to that change; the listener is removed on dispose.
            setHideUnknown(true)
            onVisibleChanged.add(layoutListener)
        }
        // leftContainer and bottomContainer are children of the screen itself, not of hud.
        // onResized positions them only when they hold children.
        addChild(leftContainer)
        addChild(bottomContainer)

        // Initial expansion follows the persisted HUD visibility option. onResized reads
        // hud.isExpanded() for many of its visibility and cursor decisions.
        hud.setExpanded(UiOptions.hud.isVisible)

        // Deferred through Clock.post so that the first tutorial read and the listener
        // registration both happen on the Clock thread, which refreshTutorialState asserts. The
        // disposed check skips both steps if the screen was torn down before the post ran.
        Clock.get().post {
            if (isDisposed) return@post
            refreshTutorialState()
            YoModel.options.onChange.add(optionsListener)
        }
    }

    /**
     * Teardown of the controllers and listeners runs only when isPreloaded is true;
     * super.doBeforeChildrenDispose runs in either case afterwards. It removes the handlers that
     * createChildren and onResized attached: landscapeEventHandler, landscapeRefreshAction,
     * menuButtonListener, layoutListener and optionsListener.
     */
    override fun doBeforeChildrenDispose() {
        if (isPreloaded) {
            headerBar.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            temperatureIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            precipitationChanceController.container.onAction.remove(landscapeEventHandler)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.attachListeners()
            actionsContainer.onAction.remove(landscapeEventHandler)
            landscapeButton.dispose()
            landActionsButton.dispose()
            reportWeatherButton.dispose()
            radarButton.dispose()
            // The alert count exists only if onResized created it. Its press handler was attached
            // only when it was interactive at creation, so removal is guarded by has().
            alertCount?.let {
                if (it.onPress.has(landscapeRefreshAction)) {
                    it.onPress.remove(landscapeRefreshAction)
                }
                it.dispose()
            }
            // Removal is posted to the Clock thread, the same thread on which createChildren added
            // the listener.
            Clock.get().post {
                YoModel.options.onChange.remove(optionsListener)
            }
            // The menu button and secondary panel were created lazily by onResized, and here only
            // their references and the menu click listener are dropped.
            menuButton?.let {
                it.onClick.remove(menuButtonListener)
                menuButton = null
            }
            secondaryPanel = null
            alertButton.onVisibleChanged.remove(layoutListener)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Runs the whole layout. When width or height is NaN or zero, nothing is positioned and only a
     * warning is logged. headerY tracks the bottom of the top stack and bottomY the base below it.
     * hudBottom and sideBottom are two column cursors whose roles swap under RTL. contentBottom is
     * the largest bottom reached; it sets the hud height and, in portrait, contentTop.
     */
    override fun onResized() {
        super.onResized()
        updateMenuVisibility()
        val rtl = Strings.isRtl
        // A missing stage throws here, before any layout work is done.
        val stage = view.stage ?: throw IllegalStateException("Required value was null.")
        val mainModel = view.clientItemState
        val hudVisible = hud.isExpanded()
        val uiManager = stage.uiManager
        val dpi = uiManager.scale
        val manifest = landscape.requireInfo().manifest

        val width = this.width
        val height = this.height
        if (!width.isNaN() && !height.isNaN() && width != 0f && height != 0f) {
            val topOffset = view.insets.top
            // The glass fill is resized only while it is attached to a parent.
            glassFill.let {
                if (it.parent != null) {
                    it.setSize(this.width, this.height)
                }
            }

            // topMargin is true only outside portrait with a nonzero top inset. It is passed to
            // DisplayUtil.nest with the top bar and also decides whether the bar covers the inset
            // and pushes headerY down. Example: landscape with a 24 px inset gives a bar 24 px
            // tall and headerY 24.
            val topMargin = !stage.isPortrait && topOffset != 0f
            DisplayUtil.nest(hud, topBar, topMargin)
            var headerY: Float
            if (topMargin) {
                topBar.x = 0f
                topBar.y = 0f
                topBar.setSize(this.width, topOffset)
                headerY = topOffset
            } else {
                headerY = 0f
            }

            // The header shows only in portrait when timeOffset is not 2. In portrait headerY is
            // still 0, so the header spans the inset itself, passed in through setTopOffset, plus
            // 56 dp. Example: topOffset 24 and dpi 2 give floor(24 + 112) = 136, and headerY
            // becomes 136.
            headerBar.let {
                it.setTopOffset(topOffset)
                val headerVisible = stage.isPortrait && timeOffset != 2
                it.isVisible = headerVisible
                if (headerVisible) {
                    it.x = 0f
                    it.y = floor(headerY.toDouble()).toFloat()
                    it.setSize(width, floor(topOffset + 56.0 * dpi).toFloat())
                    headerY += it.height
                }
            }

            // The forecast panel shows in both orientations unless timeOffset is 2, and fits to
            // width only in portrait. validate() runs before its height is read, so headerY
            // advances by the laid-out height.
            val forecastVisible = timeOffset != 2
            forecastPanelController.getOrCreateView().let {
                it.isVisible = forecastVisible
                if (forecastVisible) {
                    it.isEnabled = isRegularSubscription
                    forecastPanelController.view.setFitToWidth(stage.isPortrait)
                    it.width = width
                    it.validate()
                    it.x = 0f
                    it.y = floor(headerY.toDouble()).toFloat()
                    headerY += it.height
                }
            }

            // Unlike the forecast panel, the time bar shows only in portrait.
            val timeBarVisible = stage.isPortrait && timeOffset != 2
            timeBarController.getViewOrCreate().let {
                it.isVisible = timeBarVisible
                if (timeBarVisible) {
                    it.isEnabled = isRegularSubscription
                    it.width = width
                    it.validate()
                    it.x = 0f
                    it.y = floor(headerY.toDouble()).toFloat()
                    headerY += it.height
                }
            }

            // When timeOffset is 2, bottomY is height minus width: 800 by 400 gives 400. Otherwise
            // it sits below the top stack plus topPadding. bottomYInt keeps this first value for
            // the HUD background even if bottomY later moves to the inspector's bottom.
            var bottomY = if (timeOffset == 2) height - width else headerY + topPadding
            val bottomYInt = bottomY.toInt()
            var hudBottom = (hudPadding + bottomY).toInt()
            val inspectorView = inspectorFolderController.inspectorView
            // Nested into backgroundBarFlow only once, at the index that timeBarContainer has
            // among hud's children.
            if (inspectorView.parent == null) {
                val timeBarIndex = hud.getChildren().indexOf(timeBarContainer)
                DisplayUtil.nest(backgroundBarFlow, inspectorView, true, timeBarIndex)
            }
            if (inspectorFolderController.layoutReady) {
                inspectorView.requestLayout()
            }
            inspectorView.isVisible = true
            inspectorView.isEnabled = isRegularSubscription
            // The inspector accepts input only when it is enabled and timeOffset is not 2, and
            // either the HUD is collapsed or the stage is in portrait.
            inspectorView.isInteractive = (!hudVisible || stage.isPortrait) && timeOffset != 2 && inspectorView.isEnabled
            inspectorView.fullView.let { fullView ->
                fullView.isSkinVisible = timeOffset != 2
                fullView.invalidate()
            }
            // The temperature indicator is expanded only in portrait with the HUD expanded and
            // timeOffset 0.
            val temperatureVisible = stage.isPortrait && hudVisible && timeOffset == 0
            inspectorFolderController.temperatureIndicator.let { temperatureIndicator ->
                temperatureIndicator.isExpanded = temperatureVisible
                temperatureIndicator.validate()
            }
            inspectorView.setWidth(width)
            inspectorView.padding_ = hudPaddingStart.toInt()
            inspectorView.validate()
            inspectorView.x = 0f
            // The inspector sits hudPadding below bottomY. When its full view is active, hudBottom
            // and bottomY move to its bottom, so the refresh target and later elements start below
            // it.
            inspectorView.y = hudPadding + bottomY
            val inspectorBottom = inspectorView.y + inspectorView.height
            if (inspectorView.isFullViewActive) {
                hudBottom = (hudPadding + inspectorBottom).toInt()
                bottomY = inspectorBottom
            }
            // The tallHud debug flag extends the background by 150 dp in portrait or 120 dp
            // otherwise. Example: bottomYInt 300, dpi 2, portrait gives 600. The top inset is then
            // subtracted.
            val hudBGHeight: Int =
                if (DebugFlags.tallHud) bottomYInt + ((if (stage.isPortrait) 150 else 120) * dpi).toInt() else bottomYInt

            hud.setBackgroundHeight(hudBGHeight - topOffset)

            // Both start at the inspector's bottom. contentBottom only grows from here.
            var indicatorBottom = inspectorBottom.toInt()
            var contentBottom = indicatorBottom.toFloat()

            var sideBottom: Int
            // Example with hudBottom 320, inspector bottom 400 and hudPadding 10. RTL gives
            // sideBottom 320 and hudBottom 410. LTR keeps hudBottom 320 and sets sideBottom to
            // 410.
            if (rtl) {
                val max = maxOf(hudBottom, (inspectorBottom + hudPadding).toInt())
                sideBottom = hudBottom
                hudBottom = max
            } else {
                sideBottom = (inspectorBottom + hudPadding).toInt()
            }

            val timeIndicator = temperatureIndicatorController.getView()
            timeIndicator.isVisible = true
            timeIndicator.isEnabled = isRegularSubscription
            timeIndicator.validate()
            var indicatorX = hudPaddingStart
            val indicatorY: Float
            // Without the full inspector view, the indicator goes at the column cursor (sideBottom
            // in RTL, hudBottom in LTR) and may raise contentBottom. With the full view it sits
            // one padding below the top stack.
            if (!inspectorView.isFullViewActive) {
                indicatorY = if (rtl) sideBottom.toFloat() else hudBottom.toFloat()
                indicatorBottom = (indicatorY + timeIndicator.height).toInt()
                if (indicatorBottom.toFloat() > contentBottom) {
                    contentBottom = indicatorBottom.toFloat()
                }
            } else {
                indicatorY = headerY + hudPadding
            }
            // With the HUD expanded and the full view active, the indicator is shifted left of x 0
            // by its width plus 30 dp. Otherwise its bottom plus padding advances a cursor:
            // sideBottom in RTL, which never decreases here, or hudBottom in LTR.
            if (hudVisible && inspectorView.isFullViewActive) {
                indicatorX = -timeIndicator.width - 30 * dpi
            } else if (rtl) {
                sideBottom = maxOf(sideBottom, (indicatorBottom + hudPadding).toInt())
            } else {
                hudBottom = (indicatorBottom + hudPadding).toInt()
            }
            // Positions are truncated to whole pixels.
            timeIndicator.x = indicatorX.toInt().toFloat()
            timeIndicator.y = indicatorY.toInt().toFloat()

            // The alert count shows when timeOffset is 2 or outside portrait. It is created once
            // and kept afterwards. It is interactive, and wired to landscapeRefreshAction, only if
            // timeOffset was 0 when it was created.
            val alertCountVisible = timeOffset == 2 || !stage.isPortrait
            if (alertCountVisible && alertCount == null) {
                val count = AlertCountController(view).apply {
                    gap = 20 * dpi
                    this.height = 32 * dpi
                    isInteractive = timeOffset == 0
                    if (isInteractive) onPress.add(landscapeRefreshAction)
                }
                backgroundBarFlow.addChild(count)
                alertCount = count
            }
            // Normally the count sits right of the time indicator. When timeOffset is 2 it moves
            // to the start padding, one padding below indicatorBottom.
            var alertCountX = timeIndicator.x + timeIndicator.width + hudPaddingStart
            var extraCountY = timeIndicator.y
            if (timeOffset == 2) {
                alertCountX = hudPaddingStart
                extraCountY = hudPadding + indicatorBottom
            }

            alertCount?.let { extraCountContainer ->
                extraCountContainer.isVisible = alertCountVisible
                if (alertCountVisible) {
                    extraCountContainer.isEnabled = isRegularSubscription
                    val alertCountController = alertCount ?: throw IllegalStateException("Required value was null.")
                    val countTextField = alertCountController.getTextField()
                    val fontStyles = uiManager.root ?: throw IllegalStateException("Required value was null.")
                    val alertFont = fontStyles.mediumFontStyle
                    // Portrait uses the medium font and other orientations the small one. reflow()
                    // runs only when the style actually changes.
                    val fontStyle = if (!stage.isPortrait) fontStyles.smallFontStyle else alertFont
                    if (countTextField.style != fontStyle) {
                        countTextField.style = fontStyle
                        extraCountContainer.reflow()
                    }
                    extraCountContainer.validate()
                    extraCountContainer.x = floor(alertCountX.toDouble()).toFloat()
                    extraCountContainer.y = extraCountY
                    alertCountController.setBaseY(extraCountY)
                    // The count's bottom plus padding advances the active column cursor. maxOf
                    // means the cursor never moves up.
                    val countBottom = extraCountY + (extraCountContainer.height + hudPadding)
                    if (rtl) {
                        sideBottom = maxOf(sideBottom, countBottom.toInt())
                    } else {
                        hudBottom = maxOf(hudBottom, countBottom.toInt())
                    }
                    extraCountContainer.update()
                }
            }

            // Alerts are enabled only while the HUD is collapsed. Visibility is read before
            // nesting, and a visible button is placed at the right edge at sideBottom, which then
            // moves below it.
            alertButton.setAlertsEnabled(!hudVisible)
            val alertButtonVisible = alertButton.isVisible
            DisplayUtil.nest(backgroundBarFlow, alertButton, true)
            if (alertButtonVisible) {
                alertButton.validate()
                alertButton.x = this.width - alertButton.width - hudPaddingStart
                alertButton.y = sideBottom.toFloat()
                sideBottom = (alertButton.y + alertButton.height + hudPadding).toInt()
            }

            // OVERLAY FORECAST BUTTON
            forecastButtons.let {
                // Portrait uses two columns spanning the width minus both paddings; other
                // orientations use one column at half the width. Alpha 0 keeps the buttons laid
                // out but unseen while the HUD is collapsed. When expanded, portrait sets both
                // cursors to the buttons' bottom and may raise contentBottom; other orientations
                // set only one cursor. These are plain assignments, not maxOf.
                if (it.isVisible) {
                    it.isEnabled = isRegularSubscription
                    it.validate()
                    it.x = hudPaddingStart
                    it.y = sideBottom.toFloat()
                    forecastButtons.setColumnCount(if (stage.isPortrait) 2 else 1)
                    it.width = if (stage.isPortrait) this.width - hudPaddingStart * 2f else this.width / 2f
                    it.alpha = if (hud.isExpanded()) 1f else 0f
                    if (hud.isExpanded()) {
                        val maxY = it.y + it.height + hudPadding
                        if (stage.isPortrait) {
                            if (maxY > contentBottom) {
                                contentBottom = maxY
                            }
                            if (rtl) {
                                hudBottom = maxY.toInt()
                            } else {
                                sideBottom = maxY.toInt()
                            }
                        }
                        if (rtl) {
                            sideBottom = maxY.toInt()
                        } else {
                            hudBottom = maxY.toInt()
                        }
                    }
                }
            }

            // Added once. Its target is the truncated horizontal center and bottomY, which is the
            // inspector's bottom when the full view is active.
            val refreshDisplay = refreshSwitchController.getView()
            if (refreshDisplay.parent == null) {
                backgroundBarFlow.addChild(refreshDisplay)
            }
            val centerX = width / 2f
            refreshSwitchController.setTarget(centerX.toInt().toFloat(), bottomY)

            // INSPECTOR MODE SWITCH CONTROLLER
            val inspectorButtonVisible = timeOffset == 2 && !mainModel.momentModel.moment.isLive()
            if (inspectorButtonVisible && inspectorButton == null) {
                val route = Route()
                backgroundBarFlow.addChild(route)
                inspectorButton = route
            }
            inspectorButton?.let { inspectorButton ->
                inspectorButton.isVisible = inspectorButtonVisible
                if (inspectorButtonVisible) {
                    val contentX = hudPaddingStart
                    val inspectorButtonY = floor(contentBottom.toDouble() + hudPadding).toFloat()
                    inspectorButton.validate()
                    inspectorButton.x = floor(contentX.toDouble()).toFloat()
                    inspectorButton.y = inspectorButtonY
                    contentBottom = inspectorButtonY + inspectorButton.height
                    inspectorButton.update()
                }
            }

            // LIVE BUTTON
            val contentX = hudPaddingStart
            // The live box is added once and placed at hudBottom. The two setters receive values
            // computed from widths. The live value is at the start padding, or the right edge in
            // RTL. The offline value is 3 dp beyond the screen edge: LTR with button width 80 and
            // dpi 2 gives -86.
            val liveButtonBox = liveButtonController.container
            val liveButton = liveButtonController.button
            if (liveButtonBox.parent == null) backgroundBarFlow.addChild(liveButtonBox)
            liveButtonBox.validate()
            liveButtonController.setLiveY(if (rtl) (this.width - liveButton.width - hudPaddingStart).toInt() else contentX.toInt())
            liveButtonController.setOfflineY((if (rtl) this.width + 3 * dpi else -liveButton.width - 3 * dpi).toInt())
            liveButtonController.updateLiveState()
            val liveTop = hudBottom.toFloat()
            liveButtonBox.y = liveTop.toInt().toFloat()
            // liveY is the live box's bottom plus padding. The left container stacks there, and
            // leftY ends below it.
            val liveY = (liveTop + (liveButtonBox.getHeight() + hudPadding)).toInt().toFloat()
            if (liveY > contentBottom) contentBottom = liveY

            val leftContainer = leftContainer
            liveButtonController.afterLayout()
            var leftY = liveY
            if (leftContainer.children.isNotEmpty()) {
                leftContainer.validate()
                leftContainer.x = if (rtl) {
                    this.width - leftContainer.width - hudPaddingStart
                } else {
                    contentX
                }
                leftContainer.y = liveY
                leftY = leftContainer.height + hudPadding + liveY
            }

            actionsContainer.isEnabled = isRegularSubscription
            // The debug test button is added to the actions only once.
            if (DebugFlags.debug) {
                testButton.let {
                    if (it.parent == null) {
                        actionsContainer.addChild(it)
                    }
                }
            }

            // Created once when not in portrait. It is nested in actionsContainer at the index
            // landscapeButton currently has, with the flag deciding its attachment.
            val isSecondaryPanelVisible = !stage.isPortrait
            if (isSecondaryPanelVisible && secondaryPanel == null) {
                secondaryPanel = AlertButton(view)
            }
            secondaryPanel?.let {
                val landscapeButtonIndex = actionsContainer.getChildren().indexOf(landscapeButton)
                DisplayUtil.nest(actionsContainer, it, isSecondaryPanelVisible, landscapeButtonIndex)
            }

            // Each action button is appended once. The report and radar buttons are appended only
            // if visible when this runs.
            if (landscapeButton.parent == null) {
                actionsContainer.addChild(landscapeButton)
            }
            if (landActionsButton.parent == null) {
                actionsContainer.addChild(landActionsButton)
            }
            if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
                actionsContainer.addChild(reportWeatherButton)
            }
            radarButton.let {
                if (it.isVisible && it.parent == null) actionsContainer.addChild(it)
            }

            // Created once when not in portrait, as a round button using the more-vert atlas icon,
            // 4 dp horizontal padding and the shared button theme. Clicks go to
            // menuButtonListener. In portrait it is only hidden, not removed.
            val isMenuVisible = !stage.isPortrait
            var menu = menuButton
            if (isMenuVisible && menu == null) {
                menu = UiButton()
                val atlas = WeatherStage.instance.uiAtlas
                menu.name = "round-button"
                menu.onClick.add(menuButtonListener)
                actionsContainer.addChild(menu)
                menu.setConsumesMotion(true)
                menu.icon = TextureBitmap(atlas.getRegion("ic_more_vert_white_24dp"))
                val paddingHor = 4 * dpi
                menu.leftPadding = paddingHor
                menu.rightPadding = paddingHor
                menu.colorKey = buttonTheme
                menuButton = menu
            }
            menu?.isVisible = isMenuVisible

            // Actions show only when the container has children, timeOffset is 0 and windowHeight
            // is not 2. They go at the start padding in RTL, otherwise flush right, with the top
            // at sideBottom. The cursor advances only while the HUD is expanded.
            val actionsVisible = actionsContainer.children.isNotEmpty() &&
                    timeOffset == 0 &&
                    view.windowHeight != 2
            actionsContainer.isVisible = actionsVisible
            if (actionsVisible) {
                actionsContainer.validate()
                actionsContainer.x = if (rtl) {
                    hudPaddingStart
                } else {
                    this.width - actionsContainer.getWidth() - hudPaddingStart
                }
                val actionsY = sideBottom.toFloat()
                actionsContainer.y = actionsY
                if (hud.isExpanded()) {
                    sideBottom = (actionsY + actionsContainer.getHeight() + hudPadding).toInt()
                    sideBottom.toFloat().let {
                        if (it > contentBottom) contentBottom = it
                    }
                }
            }

            // A visible debug panel spans the width at sideBottom and pushes both sideBottom and
            // contentBottom below it.
            val debugLayout = debugPanelController.panel
            if (debugLayout != null && debugLayout.isVisible) {
                debugLayout.x = 0f
                debugLayout.y = sideBottom.toFloat()
                debugLayout.width = this.width
                sideBottom += (debugLayout.height + hudPadding).toInt()
                sideBottom.toFloat().let { bottom ->
                    if (bottom > contentBottom) contentBottom = bottom
                }
            }

            // Added once and placed at the right edge, or the start in RTL, at sideBottom.
            // sideBottom and possibly contentBottom then move below it.
            precipitationChanceController.container.let {
                if (it.isVisible) {
                    it.isEnabled = isRegularSubscription
                    if (it.parent == null) backgroundBarFlow.addChild(it)
                    it.validate()
                    it.x = if (rtl) contentX.toInt().toFloat() else (this.width - it.width - hudPaddingStart).toInt().toFloat()
                    val precipitationY = sideBottom.toFloat()
                    it.y = precipitationY
                    sideBottom = (precipitationY + it.height + hudPadding).toInt()
                    sideBottom.toFloat().let { bottom ->
                        if (bottom > contentBottom) contentBottom = bottom
                    }
                }
            }

            // The active value puts the buttons at the right edge, or the start in RTL. The
            // inactive value is just past the edge. The buttons sit at sideBottom but only
            // contentBottom advances, not sideBottom.
            val landscapeViewButtonsLayout = landscapeViewButtonsController.getContainer()
            if (landscapeViewButtonsController.isVisible()) {
                if (landscapeViewButtonsLayout.parent == null) {
                    backgroundBarFlow.addChild(landscapeViewButtonsLayout)
                }
                landscapeViewButtonsLayout.validate()
                landscapeViewButtonsController.setActiveY(
                    (if (!rtl) this.width - landscapeViewButtonsLayout.width - hudPaddingStart else contentX).toInt())
                landscapeViewButtonsController.setInactiveY(
                    (if (rtl) -landscapeViewButtonsLayout.width else this.width).toInt())
                val buttonsY = sideBottom.toFloat()
                landscapeViewButtonsLayout.y = buttonsY
                val buttonsBottom = (buttonsY + landscapeViewButtonsLayout.getHeight() + hudPadding).toInt().toFloat()
                if (buttonsBottom > contentBottom) contentBottom = buttonsBottom
            }

            // Outside portrait content starts below the left container (leftY). In portrait it
            // starts at contentBottom, below the whole HUD stack.
            if (!stage.isPortrait) {
                this.contentTop = leftY
            }
            if (stage.isPortrait) {
                this.contentTop = contentBottom
            }

            val infoFlowY = contentTop
            val infoFlow = infoFlowController.getContainer()
            if (infoFlow.parent == null) {
                backgroundBarFlow.addChild(infoFlow)
            }
            // The info flow shows only for a regular subscription. infoFlowBottom, from its
            // laid-out height, later places the alarm prompt.
            infoFlow.isVisible = isRegularSubscription
            infoFlowController.layout(infoFlowY)
            var infoFlowBottom = infoFlowY + infoFlowController.getContainer().getHeight()

            // NANO MONITOR
            val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
            // The nano monitor is added to the screen itself once. When visible it overrides
            // infoFlowBottom with the larger of liveY plus padding and half the height, and sits
            // at that y.
            nanoMonitor.let { nano ->
                if (nanoMonitorVisible && nano.parent == null) {
                    addChild(nano)
                }
                nano.isVisible = nanoMonitorVisible
                if (nanoMonitorVisible) {
                    nano.validate()
                    infoFlowBottom = maxOf(liveY + hudPadding, height / 2f)
                    nano.y = infoFlowBottom
                }
            }

            // The HUD spans the full width and ends at contentBottom.
            hud.setSize(this.width, contentBottom)

            val copyrightSettingsEnabled =
                manifest.toOverlayCopyrightBar && settings.getOverlay().getContent() == null
            copyrightBar.isVisible = (
                stage.isPortrait &&
                        UiOptions.getToShowCopyrightBar() &&
                        !GeneralOptions.isImmersiveMode &&
                        !DebugFlags.screenshotMode &&
                        !DebugFlags.demoMode &&
                        timeOffset == 0
            )
            copyrightBar.setBackgroundVisible(copyrightSettingsEnabled)
            val bottomBarHeight = view.insets.bottom
            val bottomInsetVisible =
                bottomBarHeight != 0f &&
                        timeOffset == 0 &&
                        !YoModel.licenseManager.isFree()
            DisplayUtil.nest(this, bottomInsetBar, bottomInsetVisible)
            var footerHeight = 0f
            if (bottomInsetVisible) {
                val alpha = if (copyrightSettingsEnabled) copyrightBar.getScale3() else 1f
                footerHeight = bottomBarHeight.toFloat()
                bottomInsetBar.apply {
                    x = 0f
                    y = height - footerHeight
                    setSize(this@PhoneScreen.width, footerHeight)
                    this.alpha = alpha
                    color = 0x000000
                }
            }
            copyrightBar.let { copyrightBar ->
                if (copyrightBar.isVisible) {
                    val copyrightBarHeight = 20 * dpi
                    // The bar may be 60 dp tall, but footerHeight grows by 20 dp only. Example:
                    // dpi 2 and inset 48 put a 40 px bar at height - 88 and make footerHeight 88.
                    copyrightBar.height = if (copyrightSettingsEnabled) 60 * dpi else copyrightBarHeight
                    if (copyrightBar.parent == null) this.addChild(copyrightBar)
                    copyrightBar.isEnabled = isRegularSubscription
                    copyrightBar.width = width
                    copyrightBar.validate()
                    copyrightBar.x = 0f
                    copyrightBar.y = floor((height - copyrightBar.height - footerHeight).toDouble()).toFloat()
                    footerHeight += copyrightBarHeight
                }
            }
            // layoutMode is added directly to the footer height.
            val footerSpacing = layoutMode
            footerHeight += footerSpacing

            // The prompt is added once and centered horizontally, a quarter of the free space
            // below infoFlowBottom but at least hudPadding below it. Example: height 800, footer
            // 88, infoFlowBottom 400, prompt 112 gives free space 200 and y 450; free space -40
            // gives y3 390, clamped to 410. A hidden prompt is detached.
            if (alarmPromptController.isVisible()) {
                val alarmPrompt = alarmPromptController.getView()

                if (alarmPrompt.isVisible) {
                    if (alarmPrompt.parent == null) {
                        this.addChild(alarmPrompt)
                    }
                    if (alarmPrompt.isVisible) {
                        alarmPrompt.validate()

                        val promptX = (centerX - alarmPrompt.getWidth() / 2f).toInt().toFloat()
                        val promotionHeight = height -
                                footerHeight -
                                infoFlowBottom -
                                alarmPrompt.getHeight()

                        val y3 = promotionHeight * 1 / 4f + infoFlowBottom
                        val promptY = if (y3 <= infoFlowBottom + hudPadding) infoFlowBottom + hudPadding else y3
                        alarmPrompt.x = promptX
                        alarmPrompt.y = promptY.toInt().toFloat()
                    }
                } else {
                    alarmPrompt.parent?.removeChild(alarmPrompt)
                }
            }

            // footerY is the top of the footer region. The event box and bottomContainer are
            // anchored above it.
            val footerY = 0f + height - footerHeight

            // hideMap is false in compact landscape, and otherwise needs haveFun enabled and a
            // regular subscription. When true the event box is added and started once, with its
            // bottom on footerY.
            val hideMap = !(Flags.isCompact() && !stage.isPortrait) &&
                    GeneralOptions.haveFun.isEnabled && isRegularSubscription

            val eventBox = alarmSnoozeViewOrNull
            if (hideMap && eventBox.parent == null) {
                addChild(eventBox)
                eventBox.start()
            }
            eventBox.isVisible = hideMap
            if (hideMap) {
                eventBox.validate()
                eventBox.y = footerY - eventBox.getHeight()
            }

            // Laid out only when it has children, one padding above the footer and spanning the
            // width minus both paddings.
            bottomContainer.let {
                if (it.children.isNotEmpty()) {
                    it.validate()
                    it.y = footerY - (it.height + hudPadding)
                    it.x = hudPaddingStart
                    it.width = width - hudPaddingStart * 2f
                }
            }

            // The settings get a 260 dp left inset in portrait and none otherwise, with a maximum
            // width of 273 dp.
            val sidePanelWidth = if (stage.isPortrait) 260 * dpi else 0f
            landscapeSettings.setLeftInset(sidePanelWidth)
            landscapeSettings.setMaxWidth((273 * dpi).toInt())

            val landscapeView = view.landscapeHost.getView()
            val w = this.width - 0
            var h = height.toInt() - 0f * 2f
            if (timeOffset == 0) h -= footerHeight
            landscapeView.setVisibleHeight((height - footerHeight).toInt())

            landscapeView.setBounds(0f, 0f, w, if (copyrightSettingsEnabled) height else h)
            landscapeView.applyBounds()
            landscapeView.clipRect = Rectangle(0f, 0f, landscapeView.getWidth(), landscapeView.getHeight())
            threadController.flush()
            gameViewOrNull?.setBounds(0f, 0f, w, h)

            // Debug only. With hideMap true, the arrow is tinted, sized to the width by 82 dp, and
            // aligned to the landscape view's bottom.
            if (DebugFlags.debug) {
                arrowButton.let {
                    DisplayUtil.nest(this, it, hideMap)
                    if (hideMap) {
                        val arrowSize = dpi * 82f
                        ColorTransform.setTint(it.requestColorTransform(), 0, 1f)
                        it.applyColorTransform()
                        it.setSize(width, arrowSize)
                        it.x = 0f
                        it.y = landscapeView.y + landscapeView.getHeight() - arrowSize
                    }
                }
            }

            return
        }
        // This line is reached only when the size check failed, since a full layout returns before
        // it.
        Log2.warn("AppPhoneScreen.doLayout(), width=$width, height=$height")
    }

    /**
     * Returns without action when there is no menu button. Otherwise each call adds a new
     * DropDownMenu to the stage.
     */
    private fun openMenu() {
        val menuButton = menuButton ?: return
        val bounds = menuButton.rectLocalToGlobal(Rectangle(0f, 0f, menuButton.width, menuButton.height))
        // The menu is placed a little past the middle of the button's global bounds, at the
        // top of those bounds.
        val bubble = DropDownMenu().apply {
            touchDropInside = true
            x = bounds.left + bounds.width * 0.55f
            y = bounds.y
        }
        requireStage().addChild(bubble)
    }

    /**
     * The event is cast to UiButton, so any other event type throws ClassCastException. openMenu
     * is posted to the Clock, so the menu opens after the click handling returns.
     */
    private val menuButtonListener = object : ObjectEventListener<Any?> {
        fun onMenuButtonClick(e: UiButton) {
            Clock.get().post { openMenu() }
        }

        override fun onEvent(event: Any?) {
            onMenuButtonClick(event as UiButton)
        }
    }
}
