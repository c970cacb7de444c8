package app.tablet

import app.alarm.AlarmSnoozeView
import app.theme.App
import controller.LandscapeEventHandler
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.header.HeaderBar
import app.landscape.ui2.PullRefreshController
import app.landscape.ui2.TemperatureIndicator
import app.weather.detail.ClassicInspector
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.Rectangle
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

/**
 * Tablet variant of WeatherHomeView; doCreate fills the inherited controller and view fields, and
 * onResized places them.
 */
class AppTabletScreenController(view: App) : WeatherHomeView(view) {

    /**
     * The HUD's bottom layer, under the header, and the container above it holding the forecast
     * panel, the time bar, the indicators and the action buttons.
     */
    private val baseLayer = DisplayObjectContainer()
    /**
     * Assigned in doCreate, so any access before creation throws; onResized later nests the
     * inspector, alert button, left container and other views into it.
     */
    private lateinit var uiContainer: DisplayObjectContainer

    /**
     * Fires on any option change; the isDisposed check covers an event arriving after disposal,
     * because the removal in doBeforeChildrenDispose is itself posted and runs later.
     */
    private val settingsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isDisposed) return
            applyTutorialState()
            threadController.post { invalidate() }
        }
    }

    /**
     * Reads the flags on the calling thread and hands only the result to the hud through
     * threadController; test and preview modes count as a completed tutorial.
     */
    private fun applyTutorialState() {
        val tutorialComplete = GeneralOptions.isTutorialComplete || DebugFlags.isTestMode || DebugFlags.isPreviewMode
        threadController.post {
            if (isDisposed) return@post
            hud.setTutorialComplete(tutorialComplete)
        }
    }

    /**
     * Instantiates every child controller and view and registers layoutListener on the refresh
     * switch, actions container and alert button. It then adds baseLayer, headerBar and
     * uiContainer to the hud in that order, so each draws above the one before it.
     */
    override fun doCreate() {
        headerBar = HeaderBar(view.screen)
        bottomInsetBar = QuadShape().apply { name = "bottomBar" }
        forecastPanelController =
            LicenseTimeController(
                view
            )
        timeBarController =
            ViewManager(
                view
            )
        temperatureIndicatorController = TopBarController(this)
        val moment = view.clientItemState.momentModel
        val inspectorUi = ClassicInspector(moment).also {
            it.isTabletMode = true
            it.isInteractive = true
        }
        inspectorFolderController =
            InspectorController(
                this,
                inspectorUi,
                TemperatureIndicator(moment)
            )
        infoFlowController = InfoFlowLayer(this)
        liveButtonController = LiveButton(this)
        refreshSwitchController =
            PullRefreshController(
                this
            )
        // Removed again in doBeforeChildrenDispose; the add and remove must stay paired.
        refreshSwitchController.getView().onSizeChanged.add(layoutListener)

        landscapeViewButtonsController =
            LandscapeEditButtons(
                this
            )
        alarmPromptController = AlarmSnoozeView(this)

        uiContainer = DisplayObjectContainer()

        hud.addChild(baseLayer)
        hud.addChild(headerBar)
        hud.addChild(uiContainer)

        // The panel's view receives the time bar before either is added; getViewOrCreate builds
        // the bar here, and the same instance is returned for the addChild below.
        forecastPanelController.getOrCreateView().timeBar = timeBarController.getViewOrCreate()
        uiContainer.addChild(forecastPanelController.view)
        uiContainer.addChild(timeBarController.getViewOrCreate())
        uiContainer.addChild(temperatureIndicatorController.obtainView())
        uiContainer.addChild(forecastButtons)
        // These buttons are created here but are only added to actionsContainer in onResized, and
        // only while visible (reportWeatherButton regardless).
        landscapeButton = LandscapeButton(view)
        radarButton = RadarButton(view)
        landActionsButton = LandscapeActionsButton(view)
        reportWeatherButton = ReportWeatherButton(view)
        uiContainer.addChild(actionsContainer)
        actionsContainer.onSizeChanged.add(layoutListener)

        // Starts hidden; its visibility changes notify layoutListener so that onResized can place
        // it or skip it.
        alertButton = AlertButton(view).apply {
            isVisible = false
            setHideUnknown(true)
            onVisibleChanged.add(layoutListener)
        }

        addChild(topContainer)
        addChild(bottomContainer)

        hud.setOpen(UiOptions.hud.isVisible)
        // Subscription is deferred to the main thread and skipped if the screen was disposed
        // before the post runs.
        Clock.mainThreadController().post {
            if (isDisposed) return@post
            applyTutorialState()
            YoModel.options.onChange.add(settingsListener)
        }
    }


    /**
     * Tears down only when doCreate ran, because the lateinit controllers would otherwise throw;
     * the options listener is removed on the main thread, where it was added.
     */
    override fun doBeforeChildrenDispose() {
        if (isCreated) {
            headerBar.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            temperatureIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            refreshSwitchController.getView().onSizeChanged.remove(layoutListener)
            refreshSwitchController.detach()
            landscapeViewButtonsController.attachListeners()
            actionsContainer.onSizeChanged.remove(layoutListener)
            landscapeButton.dispose()
            radarButton.dispose()
            landActionsButton.dispose()
            reportWeatherButton.dispose()
            forecastButtons.dispose()
            Clock.mainThreadController().post { YoModel.options.onChange.remove(settingsListener) }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Recomputes every position from the current width, height, insets and density, so it must run
     * again whenever any of these or the hud state changes.
     */
    override fun onResized() {
        super.onResized()
        // Layout needs the stage for density and orientation; a screen without a stage throws
        // here.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        // scale is true for right-to-left text; it mirrors x placement and decides which of leftY
        // and rightY each block advances.
        val scale = Strings.isRtl
        val dens = stage.uiManager.scale

        val hud = hud
        // isNightNow holds whether the hud is open; it gates the inspector's full view, the alerts
        // and whether the inspector's bottom counts toward rightBlockExtra.
        val isNightNow = hud.isOpen()
        val landscape = landscape
        val manifest = landscape.requireInfo().manifest
        val wholeWidth = width
        val wholeHeight = height
        // layout waits until the screen has a size
        if (wholeWidth == 0f || wholeHeight == 0f) {
            Log2.warn("AppTabletScreenController.afterPreload(), stage.width=$wholeWidth, stage.height=${wholeHeight}")
            return
        }

        // Top system inset: the header grows by it, and the hud's top offset subtracts it back
        // out.
        val minimalTopPosition = view.insets.top
        // box
        val fill = glassFill
        if (fill.parent != null) {
            fill.setSize(width, height)
        }

        // header
        val headerBar = headerBar
        headerBar.setTopOffset(minimalTopPosition)
        // The header, forecast panel and time bar use the same timeOffset test, so they show or
        // hide together; when hidden, y stays at 0 and the inspector moves up.
        val headerVisible = timeOffset != 2
        headerBar.isVisible = headerVisible
        var y = 0f
        if (headerVisible) {
            headerBar.x = 0f
            headerBar.y = floor(y)
            // Height is the inset plus 64 density units, floored: with dens 2 and a 24 px inset it
            // is floor(24 + 128) = 152, and y advances by that.
            headerBar.setSize(wholeWidth, floor(minimalTopPosition + 64.0 * dens).toFloat())
            y += headerBar.height
        }
        // forecast panel
        val forecastPanel = forecastPanelController.view
        val forecastPanelVisible = timeOffset != 2
        forecastPanel.isVisible = forecastPanelVisible
        if (forecastPanelVisible) {
            // Disabled rather than hidden when isRegularSubscription is false; most interactive
            // blocks below follow the same rule.
            forecastPanel.isEnabled = isRegularSubscription
            forecastPanelController.view.setFitToWidth(stage.isPortrait)
            forecastPanel.width = wholeWidth
            // Validated before its height is read, because y advances by the measured height.
            forecastPanel.validate()

            forecastPanel.x = 0f
            forecastPanel.y = floor(y)
            y += forecastPanel.height
        }


        // time bar
        val timeBar = timeBarController.getViewOrCreate()
        val timeBarVisible = timeOffset != 2
        timeBar.isVisible = timeBarVisible
        if (timeBarVisible) {
            timeBar.isEnabled = isRegularSubscription
            timeBar.width = wholeWidth
            timeBar.validate()

            timeBar.x = 0f
            timeBar.y = floor(y)
            y += timeBar.height
        }

        // With hasTallHeader an extra 90 density units separate the time bar from the details
        // area, for example 180 at dens 2.
        val detailsY = if (DebugFlags.hasTallHeader)
            90 * dens + y
        else
            y

        hud.setTopOffset(detailsY - minimalTopPosition)

        // y positions of the two side columns, swapped for right-to-left layouts
        var rightY = (detailsY + bottomPadding).toInt()

        // inspector
        val inspector = inspectorFolderController.inspectorView
        // The inspector joins uiContainer lazily, on the first layout in which it has no parent.
        if (inspector.parent == null) {
            val index = hud.children.indexOf(baseLayer)
            DisplayUtil.nest(uiContainer, inspector, true, index)
        }
        if (scale) {
            inspector.applyRtl()
        }
        inspector.isVisible = true
        inspector.isEnabled = isRegularSubscription
        // Full view is active only while the hud is open and the separate inspector hud option is
        // off.
        val inspectorFolderExpanded = isNightNow && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.inspectorView.setFullViewActive(inspectorFolderExpanded)
        inspector.width = wholeWidth
        inspector.padding_ = sidePadding.toInt()
        inspector.validate()
        inspector.x = 0f
        inspector.y = bottomPadding + y
        // rightBlockExtra starts at the inspector's bottom. In LTR, leftY keeps the top start
        // (detailsY + bottomPadding) and rightY moves one padding below the inspector. In RTL,
        // leftY moves below the inspector and rightY keeps the top start.
        var rightBlockExtra = inspector.y + inspector.height
        var leftY: Int
        if (scale) {
            leftY = (bottomPadding + rightBlockExtra).toInt()
        } else {
            leftY = rightY
            rightY = (bottomPadding + rightBlockExtra).toInt()
        }
        // The inspector view's x later serves as the right limit of the forecast buttons and of
        // the centred left container.
        val windWidth = inspectorFolderController.inspectorView.view.x
        // With the hud closed, the inspector's bottom no longer counts toward the hud height.
        if (!isNightNow) {
            rightBlockExtra = 0f
        }

        // temperature indicator
        val temperatureIndicator = temperatureIndicatorController.getView()
        temperatureIndicator.isVisible = true
        temperatureIndicator.isEnabled = isRegularSubscription
        temperatureIndicator.validate()
        temperatureIndicator.x = floor(sidePadding)
        val temperatureY = floor(bottomPadding + y)
        temperatureIndicator.y = temperatureY
        val temperatureBottomY = temperatureY + temperatureIndicator.height
        // The indicator sits at the left padding on the inspector's row; the column variable not
        // used by the inspector step continues one padding below it.
        if (scale) {
            rightY = (bottomPadding + temperatureBottomY).toInt()
        } else {
            leftY = (bottomPadding + temperatureBottomY).toInt()
        }
        // Keeps the larger bottom: an inspector bottom of 300 and an indicator bottom of 340 give
        // 340.
        rightBlockExtra =
            if (temperatureBottomY > rightBlockExtra) temperatureBottomY else rightBlockExtra

        val temperatureRightX = temperatureIndicator.x + temperatureIndicator.width


        // alert bar
        alertButton.setAlertsEnabled(!isNightNow)
        val pop = alertButton
        // The alert button is always nested; only when visible is it placed at the right edge and
        // pushes rightY down.
        DisplayUtil.nest(uiContainer, pop, true)
        if (pop.isVisible) {
            pop.validate()
            pop.x = width - pop.width - sidePadding
            pop.y = rightY.toFloat()
            rightY = (pop.y + pop.height + bottomPadding).toInt()
        }


        // forecast buttons
        val forecastButton = forecastButtons
        // Fills the gap between the indicator and the inspector view: with indicator right edge
        // 200, padding 16 and inspector x 600, x = 216 and width = 600 - 16 - 216 = 368.
        if (forecastButton.isVisible) {
            forecastButton.isEnabled = isRegularSubscription
            forecastButton.validate()
            forecastButton.x = temperatureRightX + sidePadding
            forecastButton.y = bottomPadding + y
            forecastButton.width = windWidth - sidePadding - forecastButton.x
            // Laid out even when the hud is closed, but transparent; only an open hud advances y
            // and the column under the indicator.
            forecastButton.alpha = if (hud.isOpen()) 1f else 0f
            if (hud.isOpen()) {
                y = forecastButton.y + forecastButton.height + bottomPadding
                if (scale) {
                    rightY = y.toInt()
                } else {
                    leftY = y.toInt()
                }
            }
        }

        val leftView = leftContainer
        if (leftView.parent == null) {
            uiContainer.addChild(leftView)
        }
        val centerX = wholeWidth / 2
        // While y is above the inspector view's bottom plus padding, the left container is centred
        // in the gap between the indicator and the inspector view, otherwise at screen centre. For
        // example, indicator right 200, padding 16, inspector x 600 gives (216 + 584) / 2 = 400.
        val rightBoxX =
            if (y < inspector.view.y + inspector.view.height + bottomPadding) {
                (temperatureIndicatorController.getView().x + temperatureIndicatorController.getView().width + sidePadding + inspector.view.x - sidePadding) / 2
            } else {
                centerX
            }
        leftContainer.x = floor(rightBoxX); leftContainer.y = floor(y)



        actionsContainer.isEnabled = isRegularSubscription
        // Add buttons
        val landscapeButton = landscapeButton
        // Buttons are appended on the first layout in which they are visible and unparented, so
        // their order in actionsContainer follows the order in which they first appear.
        if (landscapeButton.isVisible && landscapeButton.parent == null) actionsContainer.addChild(
            landscapeButton
        )

        val radarButton = radarButton
        if (radarButton.isVisible && radarButton.parent == null) actionsContainer.addChild(
            radarButton
        )
        val reportWeatherButton = reportWeatherButton
        if (reportWeatherButton.parent == null) actionsContainer.addChild(reportWeatherButton)
        val landActionsButton = landActionsButton
        if (landActionsButton.isVisible && landActionsButton.parent == null) actionsContainer.addChild(
            landActionsButton
        )
        // Shown only when it holds children, timeOffset and windowHeight pass the tests here, and
        // the hud is open.
        val isActionsVisible =
            !actionsContainer.children.isEmpty() && timeOffset == 0 && view.windowHeight != 2 && hud.isOpen()
        actionsContainer.isVisible = isActionsVisible
        if (isActionsVisible) {
            actionsContainer.validate()
            actionsContainer.x = sidePadding
            // In RTL the actions stack on rightY, otherwise on leftY; x stays at the left padding
            // in both cases.
            actionsContainer.y = if (scale) rightY.toFloat() else leftY.toFloat()
            val actionsBottomY = actionsContainer.y + actionsContainer.height + bottomPadding
            if (scale) {
                rightY = actionsBottomY.toInt()
            } else {
                leftY = actionsBottomY.toInt()
            }
            rightBlockExtra =
                if (actionsBottomY > rightBlockExtra) actionsBottomY else rightBlockExtra
        }


        // settings bar, moved between its shown and hidden x positions
        val leftX = sidePadding
        val bar = liveButtonController.button
        val liveButtonContainer = liveButtonController.container
        if (bar.parent == null) uiContainer.addChild(bar)
        bar.validate()

        // Hidden LTR x: the container's full width plus one padding to the left of the screen.
        val hiddenLeft = -liveButtonContainer.width - sidePadding

        // setLiveY and setOfflineY receive x coordinates. Shown is the right edge for RTL or the
        // left padding otherwise; hidden is past the right edge, e.g. 1200 + (4 + 16) * 2 = 1240
        // at width 1200, padding 16, dens 2, or hiddenLeft.
        this.liveButtonController.setLiveY(if (scale) (width - bar.width - sidePadding).toInt() else leftX.toInt())

        this.liveButtonController.setOfflineY(
            if (scale) {
                (width + (4 + sidePadding) * dens).toInt()
            } else {
                hiddenLeft.toInt()
            }
        )

        this.liveButtonController.updateLiveState()
        bar.y = leftY.toFloat()
        // leftBottomY starts one padding below the live button; the refresh switch (RTL only) and
        // the landscape view buttons push it further down.
        var leftBottomY = (bar.y + (bar.height + bottomPadding)).toInt()
        val rightColumnY = rightY.toFloat()

        rightBlockExtra =
            if (rightColumnY > rightBlockExtra) rightColumnY else rightBlockExtra

        val topPanel = topContainer
        // topContainer follows the right column while live, otherwise it goes below the live
        // button.
        val topPanelY = if (this.liveButtonController.isLive) rightColumnY else leftBottomY.toFloat()
        if (!topContainer.children.isEmpty()) {
            topPanel.validate()
            topPanel.x = if (scale) width - topPanel.width - sidePadding else leftX
            topPanel.y = topPanelY
            val topPanelHeight = topPanel.height
        }

        // refresh switch
        val refreshSwitch = refreshSwitchController.getView()
        if (refreshSwitch.isVisible) {
            refreshSwitch.isEnabled = isRegularSubscription
            if (refreshSwitch.parent == null) uiContainer.addChild(refreshSwitch)
            refreshSwitch.validate()
            if (scale) {
                refreshSwitch.x = sidePadding
            } else {
                refreshSwitch.x = width - sidePadding - refreshSwitch.width
            }
            // The refresh switch starts at the right column's y on the side opposite the live
            // button; in RTL its bottom also becomes leftBottomY.
            refreshSwitch.y = rightColumnY
            val refreshSwitchBottomY = refreshSwitch.y + refreshSwitch.height + bottomPadding
            if (scale) {
                leftBottomY = refreshSwitchBottomY.toInt()
            }
            rightBlockExtra =
                if (refreshSwitchBottomY > rightBlockExtra) refreshSwitchBottomY else rightBlockExtra
        }

        // landscape view buttons
        val buttonsView = landscapeViewButtonsController.getContainer()
        if (landscapeViewButtonsController.isVisible()) {
            if (buttonsView.parent == null) uiContainer.addChild(buttonsView)
            buttonsView.validate()
            // As with the live button, these are x coordinates: on screen at the padded edge, or
            // off screen at width for RTL or one full width to the left otherwise.
            landscapeViewButtonsController.setActiveY((if (scale) width - buttonsView.width - sidePadding else leftX).toInt())
            landscapeViewButtonsController.setInactiveY((if (scale) width else -buttonsView.width).toInt())
            val buttonsY = leftBottomY.toFloat()
            buttonsView.y = buttonsY
            leftBottomY = (buttonsY + buttonsView.height + bottomPadding).toInt()
            val buttonsBottomY = leftBottomY.toFloat()
            if (buttonsBottomY > rightBlockExtra) {
                rightBlockExtra = buttonsBottomY
            }
        }

        // contentTop sits one padding below the stacked header area and, when the hud is open, the
        // forecast buttons, regardless of the side columns.
        val contentY = y + bottomPadding
        contentTop = contentY

        // Performance monitor
        val perfView = infoFlowController.getContainer()
        if (perfView.parent == null) uiContainer.addChild(perfView)
        perfView.isVisible = isRegularSubscription
        infoFlowController.layout(contentY)
        val spaceForPerflogger = infoFlowController.getContainer().height

        // Landscape text box
        var rightBlockY = inspector.y + inspector.height
        val landscapeTextFolder = debugPanelController.panel
        if (landscapeTextFolder != null && landscapeTextFolder.isVisible) {
            landscapeTextFolder.x = 0f
            landscapeTextFolder.y = rightBlockY
            landscapeTextFolder.width = width
            rightBlockY += landscapeTextFolder.height + bottomPadding
        }

        // add nanomonitor
        val nanoMonitorEnabled = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = this.nanoMonitor
        if (nanoMonitorEnabled && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = nanoMonitorEnabled
        if (nanoMonitorEnabled) {
            nanoMonitor.validate()
            // below the left column, at least half way down the screen
            rightBlockY = max(leftBottomY + bottomPadding, wholeHeight / 2f)
            nanoMonitor.y = rightBlockY
        }

        // The hud's height is the lowest bottom collected from the blocks above.
        hud.setSize(wholeWidth, rightBlockExtra)

        // bottom area
        val overlayCopyright =
            manifest.toOverlayCopyrightBar && landscapeEventHandler.controller.currentOverlay == null
        copyrightBar.isVisible = UiOptions.getToShowCopyrightBar() && !GeneralOptions.isImmersiveMode && !DebugFlags.isTestMode && !DebugFlags.isPreviewMode && timeOffset == 0

        // overlayCopyright (the manifest asks for it and no overlay is active) gives the bar a
        // background and a 60-unit height, and lets the landscape extend under it.
        copyrightBar.setBackgroundVisible(overlayCopyright)
        val bottomInsetHeight = view.insets.bottom
        var bottomOffset: Float
        // The inset bar is nested only when there is a bottom inset, timeOffset is 0 and the
        // license is not free; it then sits flush at the bottom, and bottomOffset starts at its
        // height.
        val showBottomInset = bottomInsetHeight != 0f && timeOffset == 0 && !YoModel.licenseManager.isFree()
        DisplayUtil.nest(this, bottomInsetBar, showBottomInset)
        if (showBottomInset) {
            val alpha = if (overlayCopyright) copyrightBar.getScale3() else 1f
            val bottomInset = bottomInsetBar
            bottomInset.x = 0f
            bottomOffset = bottomInsetHeight.toFloat()
            bottomInset.y = wholeHeight - bottomOffset
            bottomInset.setSize(width, bottomOffset)
            bottomInset.alpha = alpha
            bottomInset.color = 0
        } else {
            bottomOffset = 0f
        }
        val copyrightBar = copyrightBar
        if (this.copyrightBar.isVisible) {
            val copyrightHeight = 24 * dens
            copyrightBar.height = if (overlayCopyright) 60 * dens else copyrightHeight
            if (copyrightBar.parent == null) addChild(copyrightBar)
            copyrightBar.isEnabled = isRegularSubscription
            copyrightBar.width = wholeWidth
            copyrightBar.validate()

            copyrightBar.x = 0f
            // Stacked just above the inset bar: height 1600, dens 2, no overlay, inset 48 give y =
            // floor(1600 - 48 - 48) = 1504.
            copyrightBar.y = floor(wholeHeight - copyrightBar.height - bottomOffset)
            bottomOffset += copyrightHeight
        }
        // bottomSpace is everything reserved at the bottom plus layoutMode; it bounds the prompts,
        // the bottom container and the landscape below.
        val bottomSpace = bottomOffset + layoutMode

        val alarmPromptController = alarmPromptController
        if (alarmPromptController.isVisible()) {
            val promptView = alarmPromptController.view
            if (promptView.isVisible) {
                if (promptView.parent == null) addChild(promptView)
                if (promptView.isVisible) {
                    promptView.validate()
                    val x = floor(centerX - promptView.width / 2)
                    // The prompt sits a quarter of the free space below rightBlockY, but never
                    // within one padding of it. With height 1600, bottomSpace 100, rightBlockY 700
                    // and a 200 prompt: (1600 - 100 - 700 - 200) / 4 + 700 = 850.
                    var promptY = (wholeHeight - bottomSpace - rightBlockY - promptView.height) * 1 / 4f + rightBlockY
                    promptY =
                        if (promptY <= rightBlockY + bottomPadding) rightBlockY + bottomPadding else promptY
                    promptView.x = x
                    promptView.y = floor(promptY)
                }
            } else {
                // A prompt whose view is hidden is removed from its parent rather than kept
                // nested.
                val parent = promptView.parent
                if (parent == null) Unit
                else parent.removeChild(promptView)
            }
        }

        val enabled = GeneralOptions.haveFun.isEnabled && isRegularSubscription
        val alarmSnoozeView = alarmSnoozeViewOrNull
        // Added and started on the first enabled layout; later layouts only toggle its visibility
        // and keep it resting on bottomSpace.
        if (enabled && alarmSnoozeView.parent == null) {
            addChild(alarmSnoozeView)
            alarmSnoozeViewOrNull.start()
        }
        alarmSnoozeView.isVisible = enabled
        if (enabled) {
            alarmSnoozeView.validate()
            alarmSnoozeView.y = 0 + height - bottomSpace - alarmSnoozeView.height
        }


        // ui main container
        val bottomContainer = bottomContainer
        val bottomContainerBottom = 0 + wholeHeight - bottomSpace
        if (!bottomContainer.children.isEmpty()) {
            bottomContainer.validate()
            // Anchored one padding above bottomSpace and spanning the width between the side
            // paddings.
            bottomContainer.y = bottomContainerBottom - (bottomContainer.height + bottomPadding)
            bottomContainer.x = sidePadding
            bottomContainer.width = wholeWidth - sidePadding * 2
        }

        val landscapeView = view.landscapeHost.getView()
        val landscapeContext = landscapeView.context
        // Caps the landscape's bottom area at 219 density units, passed both as a float and as
        // whole pixels.
        val bottomPanelHeight = 219 * dens
        landscapeContext.setMaxBottomHeight(bottomPanelHeight)
        landscapeContext.setMaxBottomHeightPx(bottomPanelHeight.toInt())
        val landscapeHeight = if (timeOffset == 0) wholeHeight - bottomSpace else wholeHeight
        landscapeView.setVisibleHeight((wholeHeight - bottomSpace).toInt())

        landscapeView.setBounds(0f, 0f, wholeWidth, if (!overlayCopyright) landscapeHeight else wholeHeight)
        landscapeView.clipRect = Rectangle(0f, 0f, landscapeView.getWidth(), landscapeView.getHeight())
        gameViewOrNull?.setBounds(0f, 0f, wholeWidth, landscapeHeight)
    }
}
