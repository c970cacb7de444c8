/*
 * Stacks a landscape panel, a landscape select panel, a weather state panel and a visibility
 * slider inside one container below a given start y. The constructor builds the items in that
 * order and wires each one's visibility and size events to refresh(), which invalidates the
 * container, asks the screen for layout and re-evaluates whether the container is shown. layout()
 * walks the visible items top to bottom, centring them in production builds and otherwise fitting
 * them into the gap between the temperature indicator and the inspector view. dispose() removes
 * every subscription made in init and disposes the items.
 */
package app.tablet

import app.core.Clock
import app.core.DebugFlags
import app.flags.AppBuildInfo
import i18n.Strings
import app.landscape.ui2.LandscapeSelectPanel
import app.landscape.ui2.VisibilitySlider
import app.layout.VerticalLayout
import app.telemetry.CrashReporting
import app.ui4.BaseControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import weather.panel.WeatherStatePanel
import yo.lib.mp.model.options.GeneralOptions

class InfoFlowLayer(private val screen: WeatherHomeView) {
    /**
     * The order of this list is the top-to-bottom order used by layout(), and dispose()
     * unsubscribes and disposes exactly its members.
     */
    private val items: ArrayList<BaseControl> = ArrayList()
    private val statusWidget: WeatherStatePanel = WeatherStatePanel(screen.view.clientItemState.momentModel)
    private val settingsListener = object : ObjectEventListener<String> {
        override fun onEvent(value: String) {
            // The handler is posted to the main thread before it touches winHandler; any id other
            // than "currentSettings" is logged as unexpected and falls back to onMainResume().
            Clock.mainThreadInstance().post {
                val widget = screen.view.winHandler
                when {
                    "currentSettings" == value -> widget.onPhotoCleared()
                    else -> {
                        CrashReporting.log(IllegalStateException("Unexpected event id"))
                        widget.onMainResume()
                    }
                }
            }
        }
    }
    private val errorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The dialog text prefers internalDetails over errorMessage; with no update error the
            // listener throws instead of showing anything.
            val error = statusWidget.getUpdateError()
            if (error != null) {
                Clock.mainThreadInstance().post {
                    val errorText = error.internalDetails ?: error.errorMessage
                    val panel = screen.view.winHandler.createDialogBuilder()
                    panel.setTitle(Strings.translate("Error"))
                    panel.setDescription(errorText)
                    panel.refresh()
                }
            } else {
                throw IllegalStateException("Required value was null.".toString())
            }
        }
    }
    /**
     * Both this and layoutListener go through refresh(), so a child appearing, hiding or resizing
     * reflows the whole stack.
     */
    private val visibilityListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            refresh()
        }
    }
    private val layoutListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            refresh()
        }
    }
    private val refreshListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            statusWidget.clearPressed()
        }
    }
    /**
     * A landscape change only re-evaluates container visibility and does not request a layout.
     */
    private val layoutCallback: (Any?) -> Unit = {
        updateVisibility()
    }
    private val container: BaseControl
    private val tipWidget: LandscapeSelectPanel
    private val tipLayout: VisibilitySlider

    init {
        VerticalLayout().setCrossAlignment(5)
        container = BaseControl().apply {
            name = "info-flow"
        }
        items += LandscapePanel(screen)
        tipWidget = LandscapeSelectPanel(screen)
        items += tipWidget

        val bannersEnabled = DebugFlags.bannersEnabled
        // Errors are shown only when banners are off and consent has not been given.
        val shouldShowErrors = !bannersEnabled && !DebugFlags.consentGiven
        statusWidget.showErrors = shouldShowErrors
        statusWidget.source = screen.hudReadConflict
        items += statusWidget

        // Interactive mode and the settings and change-request listeners depend on the same window
        // type check.
        val isPrimaryScreen = screen.view.win.getWindowType() == 1
        statusWidget.setInteractiveMode(isPrimaryScreen)
        if (isPrimaryScreen) {
            statusWidget.onSettingsRequest.add(settingsListener)
            statusWidget.onChangeRequest.add(errorListener)
        }

        tipLayout = VisibilitySlider(screen).apply {
            setFontStyle(screen.requireStage().uiManager.requireRoot().mediumFontStyle)
        }
        items += tipLayout

        for (child in items) {
            child.onVisibleChanged.add(visibilityListener)
            child.onSizeChanged.add(layoutListener)
            container.addChild(child)
        }
        screen.bottomInsetBar.onMotion.add(refreshListener)
        screen.landscapeController.nest.landscapeChanged.subscribe(layoutCallback)
        // Sets the initial visibility, since no event has fired yet.
        updateVisibility()
    }

    private fun refresh() {
        container.invalidate()
        screen.requestLayout()
        updateVisibility()
    }

    private fun updateVisibility() {
        val isHudVisible = AppBuildInfo.isDevMode() || GeneralOptions.isTutorialComplete
        // For example, with the tutorial complete but a nonzero time offset, the container stays
        // hidden.
        val shouldShow = isHudVisible && screen.timeOffset == 0 && !screen.alarmPromptController.isVisible()
        container.isVisible = shouldShow
    }

    fun dispose() {
        for (child in items) {
            child.onVisibleChanged.remove(visibilityListener)
            child.onSizeChanged.remove(layoutListener)
            child.dispose()
        }
        items.clear()
        statusWidget.onSettingsRequest.remove(settingsListener)
        statusWidget.onChangeRequest.remove(errorListener)
        screen.landscapeController.nest.landscapeChanged.unsubscribe(layoutCallback)
        screen.bottomInsetBar.onMotion.remove(refreshListener)
    }

    fun getContainer(): BaseControl {
        return container
    }

    /**
     * Sets each visible child's x and y from startY downward and makes the container as tall as
     * the stack.
     */
    fun layout(startY: Float) {
        val sprite = screen.stage!!
        val density = sprite.uiManager.getDensityScale()

        VerticalLayout().setCrossAlignment(5)
        BaseControl().name = "info-flow"
        // With a density of 2, spacing is 8 and paddingX is 32.
        val spacing = 4 * density
        val paddingX = 16 * density
        val availableWidth = screen.width.toFloat()
        val liveButtonRect = screen.liveButtonController.button

        var cursorY = startY
        var stackHeight = 0f
        var isOnTopLine = true

        for (child in items) {
            if (!child.isVisible) {
                continue
            }

            val isTipVisible = child === tipLayout && tipLayout.isVisible
            var targetX = availableWidth / 2 - child.width / 2
            val isProduction = AppBuildInfo.isProduction()

            if (isProduction) {
                if (isTipVisible) {
                    // For example, a width of 1000 at density 2 gives a slider 872 wide starting
                    // at x 64.
                    tipLayout.width = availableWidth - paddingX * 4
                    targetX = paddingX * 2
                }
                if (isOnTopLine) {
                    isOnTopLine = false
                }
            } else {
                val primaryAlert = screen.inspectorFolderController.inspectorView.fullView
                val alertContainer = screen.inspectorFolderController.inspectorView.miniView
                val activeAlert = if (screen.inspectorFolderController.inspectorView.isFullViewActive) {
                    primaryAlert
                } else {
                    alertContainer
                }
                // rightBound is the distance from the active inspector view's left edge to the
                // screen's right edge.
                var rightBound = availableWidth - activeAlert.x
                val indicatorRect = screen.temperatureIndicatorController.getView()
                val indicatorWidth = indicatorRect.x + indicatorRect.width
                // This is the free gap between the indicator's right edge and the inspector view,
                // with padding on both sides.
                val availableWithoutIndicator = availableWidth - (indicatorWidth + rightBound + 2 * paddingX)
                val requiresTopLine = availableWithoutIndicator < child.width

                // When the gap between the indicator and the alert is too narrow, move down
                // next to the live button, then below it, then below the alert.
                if (requiresTopLine) {
                    // Example with paddingX 16: width 1000, indicator right edge 200 and inspector
                    // x 800 leave a gap of 1000 - (200 + 200 + 32) = 568, so a 600-wide child is
                    // moved down.
                    val liveWidth = liveButtonRect.x + liveButtonRect.width
                    cursorY = liveButtonRect.y
                    if (availableWidth - (liveWidth + rightBound + 2 * paddingX) < child.width) {
                        cursorY = liveButtonRect.y + liveButtonRect.height + spacing
                        if (availableWidth - (rightBound + 0f + 2 * paddingX) < child.width) {
                            cursorY = activeAlert.y + activeAlert.height + spacing
                            // Below the inspector view nothing blocks the right side, so the full
                            // width is used.
                            rightBound = 0f
                        }
                    }
                }
                // Centres the child in the gap; with the numbers above and a 400-wide child, x =
                // 200 + 16 + 568 / 2 - 200 = 300.
                targetX = indicatorWidth + paddingX + (availableWidth - (indicatorWidth + rightBound + 2 * paddingX)) / 2 - child.width / 2
                // The right edge is kept at least paddingX left of the inspector view, then x is
                // clamped to zero.
                if (child.width + targetX > activeAlert.x - paddingX) {
                    targetX = activeAlert.x - paddingX - child.width
                }
                if (targetX < 0) {
                    targetX = 0f
                }
                if (isTipVisible) {
                    // At density 2 with inspector x 800 and paddingX 32, the slider starts at 400
                    // and is 800 - 400 - 64 = 336 wide.
                    targetX = 200 * density
                    child.width = activeAlert.x - targetX - 2 * paddingX
                }
            }

            // Positions are truncated to whole pixels.
            child.x = targetX.toInt().toFloat()
            child.y = cursorY.toInt().toFloat()
            stackHeight += child.height + spacing
            // cursorY is rebuilt from startY, so a child moved down beside the live button does
            // not move the children after it.
            cursorY = startY + stackHeight
        }

        // The height includes one spacing per visible child, trailing spacing included.
        container.height = stackHeight
    }

    fun onVisibilityChanged() {
        updateVisibility()
    }
}
