/*
 * Shows an alarm prompt over the home screen with a pulsing Snooze button and a shaking Dismiss
 * button in a container that fades in and out. On first use, show() builds the view, then starts
 * both animations, fades in and turns on the screen's glass. Pressing either button stores the
 * choice in selectedAction and calls hide(), which stops the animations, fades out, removes the
 * glass and fires visibilityChanged.
 */
package app.alarm

import app.flags.AppBuildInfo
import app.landscape.ui2.ChildSizeWrapper
import app.scene.WeatherStage
import app.tablet.WeatherHomeView
import app.layout.ContainerLayout
import i18n.Strings
import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.ui4.PulseHighlight
import app.ui4.BaseControl
import app.ui4.UiButton
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.LayoutContainer

class AlarmSnoozeView(private val screen: WeatherHomeView) {

    /**
     * The getter is renamed for the JVM because the property's default getter would clash with the
     * explicit getView() below.
     */
    @get:JvmName("getViewProperty") lateinit var view: BaseControl
    private var visible = false

    private lateinit var snoozeButtonController: PulseButtonController

    private lateinit var dismissButtonController: ShakeButtonController

    @JvmField
    var visibilityChanged = EventDispatcher()

    /**
     * -1 means no choice yet, 1 means Snooze and 2 means Dismiss; the listeners set it before
     * hide() fires visibilityChanged.
     */
    @JvmField
    var selectedAction = -1

    private val snoozeListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            Log2.i("Snooze")
            selectedAction = 1
            hide()
        }
    }

    private val dismissListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            Log2.i("Dismiss")
            selectedAction = 2
            hide()
        }
    }

    /**
     * hide() touches both button controllers, so show() must have run at least once before this is
     * called.
     */
    fun reset() {
        selectedAction = -1
        hide()
    }


    /**
     * Casts the up skin to PulseHighlight after initialize(); a button with any other skin type
     * makes the cast throw.
     */
    private fun createActionButton(): UiButton {
        val b = UiButton()
        b.name = "action-button"
        b.initialize()

        val skin = b.upSkin as PulseHighlight
        skin.pressedColorOverride = 0x50
        skin.normalAlphaOverride = .4f
        skin.pressedAlphaOverride = .8f
        return b
    }

    /**
     * visibilityChanged fires only here, not in show(), so listeners hear of every close,
     * including the one from reset().
     */
    private fun hide() {
        visible = false
        snoozeButtonController.stop()
        dismissButtonController.stop()
        getView().setAlphaAnimated(0f)
        screen.setGlassVisibleSimple(false)
        screen.invalidate()
        visibilityChanged.dispatch(null)
    }

    fun getView(): BaseControl = view

    fun isVisible(): Boolean = visible

    fun createView(): BaseControl {
        val s = screen.requireStage()
        val density = s.uiManager.dpiScale
        // Spacing scales with dpiScale: at density 2 the gap is 32 on normal screens and 128 on
        // large ones.
        val layout = ContainerLayout().also { layout ->
            layout.setCrossAlignment(2)
            layout.setItemSpacing(if (AppBuildInfo.Flags.isLargeScreen()) 64 * density else 16 * density)
        }
        val v = LayoutContainer(layout).also { view = it }
        // Starting transparent lets the first show() fade the container in from zero.
        v.alpha = 0f

        val iconGap = 8 * density

        val atlas = WeatherStage.instance.uiAtlas

        val snoozeButton = createActionButton()
        snoozeButton.iconGap = iconGap
        snoozeButton.iconAlign = 0
        snoozeButton.icon = TextureBitmap(atlas.getRegion("ic_snooze"))
        snoozeButton.ensureLabel().text = Strings.translate("Snooze")
        val snoozeSkin = snoozeButton.upSkin as PulseHighlight
        snoozeSkin.normalColorOverride = 0x3375d7

        snoozeButtonController = PulseButtonController(screen.landscapeContainer.landscapeContext.ticker, snoozeButton)
        snoozeButton.onClick.add(snoozeListener)
        v.addChild(ChildSizeWrapper(snoozeButton))

        val dismissButton = createActionButton().also { it.initialize() }
        dismissButton.iconGap = iconGap
        dismissButton.iconAlign = 0
        dismissButton.icon = TextureBitmap(atlas.getRegion("ic_alarm_off"))
        dismissButton.ensureLabel().text = Strings.translate("Dismiss")
        val dismissSkin = dismissButton.upSkin as PulseHighlight
        dismissSkin.normalColorOverride = 0x40aa2e

        dismissButtonController = ShakeButtonController(screen.landscapeContainer.landscapeContext.ticker, dismissButton)
        dismissButton.onClick.add(dismissListener)
        v.addChild(ChildSizeWrapper(dismissButton))

        return getView()
    }

    fun isBuilt(): Boolean = built

    private var built = false
    /**
     * The built flag makes createView() run once, so listeners and controllers are attached a
     * single time however often show() is called.
     */
    fun show() {
        if (!built) {
            built = true
            createView()
        }
        snoozeButtonController.start()
        dismissButtonController.start()
        visible = true
        getView().setAlphaAnimated(1f)
        screen.setGlassVisibleSimple(true)
        screen.invalidate()
    }

    companion object
}
