/*
 * Shows a clipped, scrollable strip of round buttons, one for each action id of the current
 * landscape. A click sends the id to the landscape's handleCommand and logs an analytics event.
 * The buttons are rebuilt when the view joins the stage, when the landscape signals an update, and
 * when the nest switches landscapes. Visibility depends on a UI option, read on the thread
 * controller, and on whether the landscape manifest declares actions. layoutEmpty stacks the
 * buttons in one or maxColumns rows, feeds the grid metrics to a ScrollMotion, and its position
 * events move buttonsContainer. doInit must run first because it creates the lateinit
 * swipeController.
 */
package app.landscape.ui2

import i18n.Strings
import app.tablet.WeatherHomeView
import app.telemetry.Analytics
import app.ui4.BaseControl
import app.ui4.UiButton
import app.ui4.ScrollMotion
import app.core.Clock
import app.core.DebugFlags
import landscape2.Landscape
import landscape2.LandscapeChangeEvent
import landscape2.LandscapeView2
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.SkinnedContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import kotlin.math.ceil
import kotlin.math.floor

abstract class LandscapeActionsContainer(val screen: WeatherHomeView): SkinnedContainer() {
    private var actionsVisible = false
    private lateinit var swipeController: ScrollMotion
    private var buttonWidth = 0f
    private var skinName = "RsSkinnedContainer"
    var maxColumns: Int = 2
    private val clipContainer = BaseControl()
    private val buttonsContainer = BaseControl()
    private val clipBounds = Rectangle()
    private val positionListener = ObjectEventListener<Any?> { updateButtonsPosition() }
    private val landscapeModel: LandscapeView2
        get() = screen.landscapeController.nest
    private val landscape: Landscape
        get() = screen.landscapeController.nest.landscape
    private val optionsListener = ObjectEventListener<Any?> {
        onOptionsChange()
    }

    init {
        name = "landActionsContainer"
    }

    /**
     * In right-to-left mode the offset is measured from the right edge, so it is width plus
     * position; the result is floored to whole pixels.
     */
    private fun updateButtonsPosition() {
        val position = swipeController.position
        buttonsContainer.x = floor(if (Strings.isRtl) width + position else position)
    }

    /**
     * Every call discards the old buttons and creates new ones. Without a landscape atlas the
     * strip stays empty, but layout is still invalidated.
     */
    private fun populateButtons() {
        buttonsContainer.removeChildren()
        val atlas = landscape.getLandscapeAtlas()
        if (atlas != null) {
            val dpr = requireStage().uiManager.dpiScale
            var actions = landscape.actionIds
            for(id in actions) {
                val button = UiButton()
                button.setConsumesMotion(true)
                // Ids starting with "#" are only shown when hidden actions are enabled
                val isHidden = id.startsWith("#")
                // An id starting with "#" is skipped unless DebugFlags.showHidden is on. When
                // shown, the "#" is stripped, so the atlas key and the command id are the bare id.
                if (isHidden && !DebugFlags.showHidden) continue
                val actionId = if (isHidden) id.substring(1) else id
                // This style name is in place when initialize() runs; afterwards the name is
                // replaced by the action id.
                button.name = "transparent-round-button"
                val icon = atlas.getImage(actionId)
                if (icon != null) {
                    icon.scale = 0.5f * dpr
                    button.icon = icon
                }
                button.initialize()
                button.name = actionId
                button.onClick.add { _: Any? ->
                    landscape.handleCommand(actionId)
                    val props = HashMap<String, String>()
                    props["id"] = actionId
                    Analytics.instance.logEvent("land_action", props)
                }
                button.revalidate()
                // The width of the last button built becomes the cell size for the whole grid, so
                // layout treats every button as this wide.
                buttonWidth = button.width
                buttonsContainer.addChild(button)
            }
        }
        invalidate()
    }

    private fun onActionsChange(ev: Any?) {
        populateButtons()
    }

    private fun onLandscapeSwitch(ev: Event) {
        ev as LandscapeChangeEvent
        // Moves the update subscription from the old landscape to the new one, so only the
        // landscape being shown can trigger a rebuild.
        ev.fromLandscape?.updatedSignal?.remove(::onActionsChange)
        ev.toLandscape?.updatedSignal?.add(::onActionsChange)
        rebuildButtons()
        applyVisibility()
    }

    private fun rebuildButtons() {
        populateButtons()
    }

    private fun onOptionsChange() {
        actionsVisible = UiOptions.getAreLandscapeActionsVisible()
        // The option is read at once, but the visibility change is posted to the thread
        // controller.
        threadController.post {
            applyVisibility()
        }
    }

    protected open fun applyVisibility() {
        // The strip is visible only when the option is on and the landscape manifest has a
        // non-null actions entry.
        isVisible = if (actionsVisible) {
            landscape.info?.manifest?.actions != null
        } else false
    }
    override fun layoutEmpty() {
        // With zero width or no buttons, layout returns and leaves the previous geometry
        // unchanged.
        if (width <= 0) return
        val padding = 4 * requireStage().uiManager.dpiScale

        var maxColumns: Int
        val buttonCount = buttonsContainer.children.size
        if(buttonCount == 0) return
        maxColumns = this.maxColumns
        var columns: Int
        var actionRows: Int
        var spacing: Float
        var gridWidth: Float
        var pageSize: Int
        // Example: width 400, padding 4, buttonWidth 48 gives pageSize (400-4-24)/48 = 7.75,
        // truncated to 7.
        pageSize = ((width - padding - buttonWidth / 2) / buttonWidth).toInt()
        // Here "columns" is really the number of stacked rows. A second row is used only when a
        // single row of buttonCount cells plus padding is wider than the view.
        columns = if(maxColumns == 1) 1 else {
            val rows = buttonCount * buttonWidth + padding + padding > width
            if(rows) maxColumns else 1
        }
        actionRows = ceil(buttonCount / columns.toFloat()).toInt()
        val shouldFitIn = actionRows != 1
        // Example: 20 buttons in 2 rows gives 10 cells, and 488 > 400. So gridWidth is 396 and
        // spacing is (396-24-336)/7, about 5.14.
        if(shouldFitIn && actionRows * buttonWidth + padding + padding > width) {
            gridWidth = width - padding
            spacing = (gridWidth - buttonWidth / 2 - buttonWidth * pageSize) / pageSize
        }
        else {
            spacing = 0f
        }
        var direction: Float
        direction = if (Strings.isRtl) -1f else 1f
        var x = direction * padding
        var index = 0
        val iterator = buttonsContainer.children.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            val button = next as UiButton
            button.revalidate()
            // Buttons fill a column from top to bottom. x moves one cell plus spacing only after
            // the last row is filled, and it moves leftwards in right-to-left mode.
            val row = index % columns
            // In right-to-left mode x marks the right edge of the button.
            button.x = if(Strings.isRtl) x - buttonWidth else x
            button.y = row * buttonWidth
            if(row == columns - 1) x += (buttonWidth + spacing) * direction
            ++index
        }

        this.height = (columns * buttonWidth).toFloat()
        clipBounds.x = 0f
        clipBounds.y = 0f
        // The clip rectangle is reassigned only when the size has changed.
        val changeRect = clipBounds.width != this.width || clipBounds.height != this.height
        if(changeRect) {
            clipBounds.width = this.width
            clipBounds.height = this.height
            this.clipRect = null
            this.clipRect = clipBounds
        }
        // The scroller counts columns, not buttons.
        swipeController.itemCount = actionRows
        swipeController.cellSize = buttonWidth
        swipeController.spacing = spacing
        swipeController.pageSize = pageSize
        swipeController.contentPadding = this.width - padding * 2
        // Keeps the position in range after the content shrinks.
        if (swipeController.position < swipeController.minPosition) {
            swipeController.position = swipeController.minPosition
        }
        updateButtonsPosition()
    }

    override fun doDispose() {
        // Skips cleanup when doInit never ran, since swipeController and the options listener
        // exist only after it.
        if (isInitialized()) {
            swipeController.onPosition.removeListener(positionListener)
            swipeController.detachView()
            swipeController.dispose()
            Clock.threadController.post {
                // Removed on the same thread controller that added it in doInit.
                YoModel.options.onChange.removeListener(optionsListener)
            }
        }
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
        setConsumesMotion(true)
        clipContainer.addChild(buttonsContainer)
        addChild(clipContainer)
        swipeController = ScrollMotion()
        swipeController.isRtl = true
        swipeController.scrollerLabel = "LandscapeActions"
        swipeController.onPosition.addListener(positionListener)
        swipeController.isDragEnabled = true
        swipeController.isInverted = true
        swipeController.isRtl = true
        swipeController.isSnapEnabled = false
        swipeController.attachView(this)
        Clock.threadController.post {
            onOptionsChange()
            YoModel.options.onChange.addListener(optionsListener)
        }

    }

    override fun doStageAdded() {
        super.doStageAdded()
        rebuildButtons()
        // These subscriptions last only while the view is on the stage and are removed in
        // doStageRemoved.
        landscapeModel.landscapeChanged.add(::onLandscapeSwitch)
        landscape.updatedSignal.add(::onActionsChange)
    }

    override fun doStageRemoved() {
        landscapeModel.landscapeChanged.remove(::onLandscapeSwitch)
        landscape.updatedSignal.remove(::onActionsChange)
    }

    override fun handleMotion(event: PixiEvent): Boolean {
        // Motion counts as consumed only when the parent handled it and no drag is in progress.
        return if(super.handleMotion(event) && !swipeController.isDragging) true else false
    }

    override fun getStyleName(): String = skinName

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Assigning the current value does nothing.
            if (super.isVisible == value) return
            super.isVisible = value
        }

    fun updateVisibility() {
        applyVisibility()
    }
}
