/*
 * Shows a tooltip guide pinned to a landscape button and ends it when the button is tapped or
 * something else is touched. show() takes over the button: it closes any earlier guide on that
 * button, swaps in its own tap action, presses the button, adds a tooltip to the home view, and
 * attaches listeners for layout, stage size and input. dismiss() undoes these steps and fires a
 * ButtonGuideEvent carrying 1 when the guide was closed or 2 when the button itself was tapped.
 * setLabelText must be called before show(), because labelText is lateinit and is read there.
 */
package app.header

import app.flags.AppBuildInfo
import app.tablet.LandscapeButton
import app.tablet.WeatherHomeView
import gl.particles.Vector2
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Tooltip

class CollectionGuide(private val button: LandscapeButton, private val onDismiss: (() -> Unit)?) {
    class ButtonGuideEvent(
        val controller: CollectionGuide,
        val state: Int
    ) : Event("buttonGuide")

    companion object

    @set:JvmName("setLabelTextProperty") private lateinit var labelText: String
    private lateinit var tooltip: Tooltip
    @JvmField
    val dispatcher = EventDispatcher()
    private val homeView: WeatherHomeView
        get() = button.getView().screen

    /**
     * What happens when something other than the button is touched:
     * 1 - the guide is closed.
     * 2 - only the tooltip is hidden.
     */
    @JvmField
    var state: Int = 1
    /**
     * True only while buttonChangedListener is registered on the stage input dispatcher, so that
     * neither the touch handler nor dismiss removes it twice.
     */
    private var listenersAttached = false

    // Ends the guide once the tooltip switches to mode 2
    private val tooltipClosedListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        if (tooltip.updateMode == 2) {
            close()
        }
    }

    /**
     * Touching anything other than the button closes the guide or hides the tooltip, depending on [state]
     */
    private val buttonChangedListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Touches on the button itself are left to dismissAction.
            if ((value as PixiEvent).target == button) return
            val stage = homeView.requireStage()
            // The listener removes itself, so only the first outside touch has an effect. In state
            // 2 the guide then stays open until the button is tapped or close() is called.
            if (listenersAttached) {
                stage.inputManager.getEventDispatcher().removeListener(this)
                listenersAttached = false
            }
            when(state) {
                1 -> close()
                2 -> tooltip.isVisible = false
                else -> throw RuntimeException("Unexpected action")
            }
        }
    }

    private val visibilityListener = ObjectEventListener<Any?> {
        // In production builds the tooltip is visible only while the stage is interactive. Other
        // builds always show it.
        val visible = tooltip.requireStage().isInteractive2 || !AppBuildInfo.isProduction()
        tooltip.isVisible = visible
        if (visible) {
            tooltip.positionAtTarget(computeTooltipBounds())
        }
    }

    private fun computeTooltipBounds(): Rectangle {
        val p = Vector2()
        button.localToGlobal(p, p)

        // Uses the button's top-left corner in global coordinates and its local width and height.
        val result = Rectangle(p.components[0], p.components[1], button.width, button.height)
        // A button lying wholly above or left of the screen is pulled back until its far edge sits
        // at 0. For example, y = -80 with height 40 becomes y = -40.
        if (result.y + result.height < 0) {
            result.y = 0 - result.height
        }
        if (result.x + result.width < 0) {
            result.x = 0 - result.width
        }
        return result
    }

    private val positionListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        tooltip.positionAtTarget(computeTooltipBounds())
    }

    private fun dismiss(state: Int) {
        // Restores the button's own tap action and releases it before the tooltip and listeners
        // are torn down.
        button.tapAction = button.defaultTapAction
        button.onRelease()
        tooltip.dispose()
        if (listenersAttached) {
            homeView.requireStage().inputManager.getEventDispatcher().removeListener(buttonChangedListener)
            listenersAttached = false
        }
        homeView.layoutChanged.removeListener(positionListener)
        homeView.requireStage().sizeChanged.removeListener(visibilityListener)
        // Clearing the link means a later show() on this button will not call close() on this
        // finished guide.
        button.setGuideController(null)
        dispatcher.fire(ButtonGuideEvent(this, state))
    }

    fun close() {
        dismiss(1)
    }

    /**
     * Replaces the button's tap action while the guide is shown.
     * It runs [onDismiss] or, when there is none, the default tap action, then finishes the guide.
     */
    private val dismissAction: () -> Unit = {
        val onDismissAction = onDismiss
        if (onDismissAction != null) {
            onDismissAction()
        } else {
            button.defaultTapAction()
        }
        dismiss(2)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    fun show() {
        // Keeps one guide per button: an earlier guide is ended with state 1 before this one takes
        // over.
        button.getGuideController()?.close()
        button.setGuideController(this)
        button.tapAction = dismissAction
        button.onPress()
        homeView.layoutChanged.addListener(positionListener)

        val stageScreen = homeView.requireStage()
        val uiScale = stageScreen.uiManager.scale

        // A new tooltip is built on every show(). The closed listener is a once listener, so it
        // reacts to a single change only.
        tooltip = Tooltip()
        tooltip.changed.addOnceListener(tooltipClosedListener)
        tooltip.setMaxWidth(300f * uiScale)
        tooltip.setText(Strings.localize(labelText))
        homeView.addChild(tooltip)
        tooltip.positionAtTarget(computeTooltipBounds())
        // Follows the same visibility rule as visibilityListener: it refreshes without showing
        // while a production stage is not interactive.
        if (!stageScreen.isInteractive2 && AppBuildInfo.isProduction()) {
            tooltip.refresh()
        } else {
            tooltip.show()
        }
        // The flag is set together with the registration, so dismiss and the touch handler know
        // the listener must be removed.
        listenersAttached = true
        stageScreen.inputManager.getEventDispatcher().addListener(buttonChangedListener)
        stageScreen.sizeChanged.addListener(visibilityListener)
    }
}
