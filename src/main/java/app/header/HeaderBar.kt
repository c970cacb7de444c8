/*
 * Lays out a header strip with one leading button at the start edge, a row of trailing buttons
 * from the far edge inwards, a title skin between them and an optional background skin behind
 * everything, mirroring positions for right-to-left text. While on stage it listens for window
 * mode changes and pan state changes. On a mode change it swaps the title skin: the location
 * button in REGULAR mode, or a non-interactive button showing the landscape title in
 * EDIT_LANDSCAPE mode. The title listener is attached only while in EDIT_LANDSCAPE. Layout happens
 * in onValidate, so setters that change geometry call invalidate to trigger it.
 */
package app.header

import app.flags.AppBuildInfo
import app.main.YoWindow
import app.tablet.AlertButton
import app.tablet.WeatherHomeView
import app.text2.FontStyle
import app.core.Clock
import app.theme.App
import i18n.Strings
import app.ui4.BaseControl
import app.ui4.UiButton
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.window.edit.EditLandscapeController

class HeaderBar(private val screen: WeatherHomeView) : BaseControl() {
    private var skinProvider: FontStyle? = null
    @JvmField
    var buttonSize = 0
    private var headerName: String = "Header"
    @JvmField
    var leftButton: UiButton
    @JvmField
    var rightButton: UiButton
    private var buttons: Array<UiButton>

    private val titleBar: HeaderLocationButton
    private var titleSkin: BaseControl? = null
    private var backgroundSkin: DisplayObject? = null
    @JvmField
    var titleFontSize: Int = 14

    /**
     * The mode this header last applied; updateMode compares it with the model so repeated calls
     * do nothing. Its REGULAR start matches the title bar installed in init.
     */
    private var editMode = YoWindow.UiMode.REGULAR

    private val modeController: ModeController
    /**
     * The single button placed at the start edge by onValidate, chosen by updateVisibleButton; the
     * wide and narrow title layouts both depend on it.
     */
    private var visibleButton: UiButton? = null

    private var topOffset = 0f
    private var sidePadding = 0f

    init {
        this.setConsumesMotion(false)
        val scale = this.screen.requireStage().uiManager.scale
        // Scaled button size, e.g. at scale 2 this is 96 on phones and 140 on tablets.
        this.buttonSize = (48 * scale).toInt()
        val appBuild = AppBuildInfo
        if (appBuild.isTablet) {
            this.buttonSize = (70 * scale).toInt()
        }

        val transparentButton = HeaderUpButton(getLandscapeContext())
        transparentButton.name = "RsButtonTransparent"
        transparentButton.initialize()
        transparentButton.iconMirrored = Strings.isRtl
        transparentButton.endPadding = 8 * scale
        transparentButton.isIconVisible = false
        this.addChild(transparentButton)
        this.leftButton = transparentButton
        val rightBtn = UiButton()
        this.rightButton = rightBtn
        rightBtn.name = "RsButtonTransparent"
        this.addChild(rightBtn)

        val alertButton = AlertButton(screen.view)
        alertButton.setTransparentBackground(true)
        alertButton.isVisible = false
        this.addChild(alertButton)
        // Runs before buttons is built, which is fine because it reads only leftButton,
        // rightButton and the model mode.
        updateVisibleButton()

        val list = ArrayList<UiButton>()
        list.add(alertButton)
        // In a compact header the right button stays out of the trailing row, because
        // updateVisibleButton can make it the leading button instead.
        if (!appBuild.isCompactHeader()) {
            list.add(this.rightButton)
        }

        this.buttons = list.toTypedArray()

        this.titleBar = HeaderLocationButton(this)
        this.setTitleSkin(this.titleBar)
        this.modeController = ModeController(this)
        this.modeController.setup()
        this.isInteractive = true
    }

    private val editLandscapeController: EditLandscapeController
        get() = getModel().editLandscapeController

    private fun onEditLandscapeTitleChange() {
        Clock.getInstance().assertThread()
        this.updateUpButton()
        this.updateTitle()
    }

    private fun onPanStateChange(e: Any?) {
        this.updateUpButton()
    }

    private fun onWindowModeChange() {
        this.updateMode()
    }

    private fun updateTitle() {
        val button = this.titleSkin as UiButton
        // The update runs later on the thread controller, so the header may already be disposed by
        // then, hence the check.
        threadController.post(fun() {
            if (isDisposed) {
                return
            }

            button.isVisible = editLandscapeController.showTitle
            if (!button.isVisible) {
                invalidate()
                return
            }

            val title = editLandscapeController.glTitle
            // A null title is shown as "?".
            button.ensureLabel().text = title ?: "?"
            button.invalidate()
            invalidate()
        })
    }

    private fun updateMode() {
        if (editMode == getModel().mode) {
            return
        }
        // Unsubscribing when leaving EDIT_LANDSCAPE and subscribing when entering keeps the title
        // listener attached only during that mode.
        if (editMode == YoWindow.UiMode.EDIT_LANDSCAPE) {
            editLandscapeController.onTitleChange.remove(::onEditLandscapeTitleChange)
        }
        if (getModel().mode == YoWindow.UiMode.EDIT_LANDSCAPE) {
            editLandscapeController.onTitleChange.add(::onEditLandscapeTitleChange)
        }
        editMode = getModel().mode
        val mode = getModel().mode
        var newSkin: BaseControl? = null
        when (mode) {
            YoWindow.UiMode.REGULAR -> {
                newSkin = this.titleBar
            }

            YoWindow.UiMode.EDIT_LANDSCAPE -> {
                val button = UiButton()
                button.name = "RsButtonTransparent"
                button.isInteractive = false
                button.initialize()
                button.horizontalAlign = if (!AppBuildInfo.isWideLayout()) 1 else 0
                val label = button.ensureLabel()
                val title = editLandscapeController.glTitle
                label.text = title ?: "?"
                newSkin = button
            }
        }
        this.setTitleSkin(newSkin)
        // The right button is shown only in REGULAR mode; revalidate refreshes its layout after
        // the visibility change.
        this.rightButton.isVisible = (getModel().mode == YoWindow.UiMode.REGULAR)
        rightButton.revalidate()
        updateUpButton()
        updateVisibleButton()
    }

    private fun updateVisibleButton() {
        visibleButton = leftButton
        if (AppBuildInfo.isCompactHeader()) {
            // A compact header leads with the up button while editing a landscape and with the
            // right button otherwise.
            visibleButton = if (getModel().mode == YoWindow.UiMode.EDIT_LANDSCAPE) leftButton else rightButton
        }
    }

    private fun updateUpButton() {
        // && binds tighter than ||, so the icon shows either when editing with showUpButton set
        // or, in any mode, when the landscape navigator can go back.
        this.leftButton.isIconVisible = getModel().mode == YoWindow.UiMode.EDIT_LANDSCAPE && editLandscapeController.showUpButton || this.screen.landscapeContainer.navigator.canGoBack()
    }

    fun getTitleBar(): HeaderLocationButton {
        return this.titleBar
    }

    fun getScreen(): WeatherHomeView {
        return this.screen
    }

    fun getLandscapeContext(): App {
        return this.screen.view
    }

    fun getModel(): YoWindow {
        return getLandscapeContext().win
    }

    override fun doDispose() {
        this.modeController.dispose()
        super.doDispose()
    }

    /**
     * Interactivity is passed on to the leading button and every trailing button.
     */
    override fun doSetInteractive(interactive: Boolean) {
        super.isInteractive = interactive
        this.visibleButton?.isInteractive = interactive
        for (button in this.buttons) {
            button.isInteractive = interactive
        }
    }

    /**
     * Syncs the mode once before subscribing, so the header is correct even if the mode changed
     * while it was off stage.
     */
    override fun doStageAdded() {
        this.updateMode()
        getModel().modeChangeEvent.add(this::onWindowModeChange)
        this.screen.landscapeController.context.changeEvent.add(::onPanStateChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        getLandscapeContext().win.modeChangeEvent.unlisten(::onWindowModeChange)
        this.screen.landscapeController.context.changeEvent.remove(::onPanStateChange)
        super.doStageRemoved()
    }

    fun setBackgroundSkin(skin: DisplayObject) {
        val old = this.backgroundSkin
        if (old != null) {
            this.removeChild(old)
        }
        this.backgroundSkin = skin
        this.addChildAt(skin, 0)
        this.invalidate()
    }

    fun setSkinProvider(skinProvider: FontStyle?) {
        this.skinProvider = skinProvider
    }

    fun setSidePadding(sidePadding: Float) {
        this.sidePadding = sidePadding
    }

    fun setTitleSkin(control: BaseControl?) {
        // The title goes right above the background skin, or at the bottom when there is none
        var index = children.indexOf(this.backgroundSkin)
        if (index != -1) {
            index++
        } else {
            index = 0
        }
        val old = this.titleSkin
        old?.let { this.removeChild(it) }
        this.titleSkin = control
        control?.let { this.addChildAt(it, index) }
        this.invalidate()
    }

    fun setTopOffset(topOffset: Float) {
        this.topOffset = topOffset
    }

    override fun onValidate() {
        // Layout is skipped until the header has a stage and a nonzero width.
        val stage = this.stage ?: return
        if (this.width == 0f) {
            return
        }
        // Children are laid out in the area below topOffset, but the background at 262 still gets
        // the full height.
        val height = this.height - this.topOffset
        val rtl = Strings.isRtl
        val scale = stage.uiManager.scale
        val bg = this.backgroundSkin
        if (bg != null) {
            bg.x = 0f
            bg.y = 0f
            DisplayUtil.setSizeIfResizable(bg, this.width, this.height)
        }
        val sign = if (rtl) -1f else 1f
        // Leading cursor: floor(sidePadding) in left-to-right text, width - sidePadding in
        // right-to-left text. With width 400, padding 16 and a 48-wide button, it moves from 16 to
        // 64, or from 384 to 336.
        var nextX = (if (rtl) this.width - this.sidePadding else kotlin.math.floor(this.sidePadding)).toInt()
        val button = this.visibleButton
        if (button != null && button.isVisible) {
            button.validateLayout()
            button.height = height
            button.x = nextX.toFloat()
            // Centers within the area below topOffset: topOffset 24, header height 80, button
            // height 48 gives 24 + 28 - 24 = 28.
            val buttonY = this.topOffset + (height / 2.0f - button.height / 2.0f)
            button.y = kotlin.math.floor(buttonY)
            nextX += (button.width * sign).toInt()
        }
        // Trailing cursor starts at the far edge: width in left-to-right text, 0 in right-to-left
        // text.
        var nextRight = (if (rtl) 0 else this.width).toInt()
        val buttonWidth = (0 * scale).toInt()

        // Buttons are placed from the far edge inwards, in reverse order
        for (i in this.buttons.indices) {
            // Iterating in reverse places the last array entry nearest the edge. With [alert,
            // right] in left-to-right text, right sits at width minus its width and alert goes to
            // its left.
            val child = this.buttons[this.buttons.size - 1 - i]
            if (!child.isVisible) {
                continue
            }
            // Round-styled buttons keep their own height instead of stretching to the header
            // height.
            if (child.getStyleName() != "round-button" && child.getStyleName() != "transparent-round-button") {
                child.height = height
            }
            child.validateLayout()
            if (!rtl) {
                nextRight -= child.width.toInt()
            }
            child.x = nextRight.toFloat()
            if (rtl) {
                nextRight += child.width.toInt()
            }
            nextRight -= (buttonWidth * sign).toInt()
            val childY = this.topOffset + (height / 2.0f - child.height / 2.0f)
            child.y = kotlin.math.floor(childY)
        }
        val title = this.titleSkin
        if (title != null) {
            title.validateLayout()
            // A wide layout fills the gap between the cursors. abs covers right-to-left text,
            // where nextRight ends below nextX. For example, 64 to 352 gives a width of 288.
            if (AppBuildInfo.isWideLayout()) {
                title.x = nextX.toFloat()
                title.width = kotlin.math.abs(nextRight - nextX).toFloat()
            } else {
                title.x = 0f
                title.width = this.width
                // Otherwise the title spans the full width, and its max width leaves room for the
                // leading button on both sides: 400 - 2 * 48 = 304. This needs a leading button
                // and throws if there is none.
                title.setMaxWidth(this.width - (visibleButton ?: throw IllegalStateException("Required value was null.")).width * 2)
            }
            title.height = height
            // Validating again after the size is set gives the final height used for vertical
            // centering.
            title.validateLayout()
            title.y = kotlin.math.floor(topOffset + height / 2.0f - title.height / 2.0f)
        }
    }

    /**
     * The style name is the fixed string "Header".
     */
    override fun getStyleName(): String? {
        return this.headerName
    }

    companion object
}
