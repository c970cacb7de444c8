/*
 * Shows a LIVE button that returns the screen's moment to live time. The button is shown only
 * while the shown moment is not live. Moment changes drive updateLiveState, which flips the live
 * flag, asks the screen for a layout and slides the container between the positions set by
 * setLiveY and setOfflineY. onReady must run first so the initial state is applied without a
 * slide, and the first afterLayout then ends any slide that layout started. A locale subscription
 * made on the main thread keeps the label text current, and dispose removes the subscriptions and
 * ends the tween.
 */
package app.tablet

import animator.Animation
import animator.Tween
import app.core.Clock
import app.core.DebugFlags
import app.flags.AppBuildInfo
import i18n.Strings
import app.layout.ContainerLayout
import app.ui4.UiButton
import landscape.pixi.tween.DisplayObjectTweens
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.LayoutContainer

class LiveButton(private val screen: WeatherHomeView) {
    /**
     * True while the button should be shown, as computed in updateLiveState; it also chooses
     * whether liveY or offlineY is the slide target.
     */
    private var live = false
    private var liveY = 0
    private var offlineY = 0
    private var positionTween: Tween? = null
    /**
     * Set by onReady so the next state change only sets visibility, without sliding.
     */
    private var firstUpdate = false
    private var disposed = false
    private var buttonY = Float.NaN // NaN, so the first target is always applied

    val button = UiButton()

    /**
     * Resets the time bar and sends the moment back to live; in dev mode a focused button passes
     * focus to the forecast panel.
     */
    private val liveClickListener = ObjectEventListener<Any?> { e ->
        screen.timeBarController.getViewOrCreate().reset()
        screen.view.clientItemState.momentModel.momentController.goLive()

        if (AppBuildInfo.isDevMode() && button.isFocused) {
            screen.forecastPanelController.getOrCreateView().setFocused(true)
        }
    }

    private val momentListener = ObjectEventListener<Any?> {
        updateLiveState()
    }

    /**
     * Runs the label update on the screen's thread rather than inside the locale callback.
     */
    private val refreshAction: () -> Unit = {
        screen.threadController.post { updateLabel() }
    }

    val container: LayoutContainer

    private val tweenListener =
        object : Animation.Listener {
            override fun onAnimationCancel(anim: Animation) {
            }

            // In dev mode, visibility follows the final state only once the slide ends, so the
            // button stays drawn while it moves away.
            override fun onAnimationEnd(anim: Animation) {
                if (AppBuildInfo.isDevMode()) {
                    button.isVisible = this@LiveButton.live
                }
                container.invalidate()
            }

            override fun onAnimationRepeat(anim: Animation) {
            }

            // Dev mode shows the button for the whole slide, whichever way it goes.
            override fun onAnimationStart(anim: Animation) {
                if (AppBuildInfo.isDevMode()) {
                    button.isVisible = true
                }
                container.invalidate()
            }
        }

    val isLive: Boolean
        get() = live

    init {
        val holder = screen.view.clientItemState
        val dpi = screen.requireStage().uiManager.getDpi()
        val layout = ContainerLayout()
        layout.setMainAlignment(2)
        layout.setItemSpacing(dpi * 4f)
        container = LayoutContainer(layout)
        if (AppBuildInfo.isDevMode()) {
            button.isVisible = false
        }
        button.name = "yo-live-button"
        var button = this.button
        button.setConsumesMotion(false)
        button.initialize()
        button.setBounds(screen.getButtonBounds())
        button.onClick.add(liveClickListener)

        button.ensureLabel().text = Strings.get("LIVE")
        container.addChild(button)

        holder.momentModel.moment.onChange.add(momentListener)
        // Subscribes to locale changes on the main thread; dispose unsubscribes the same action on
        // the same thread.
        Clock.mainThreadInstance().post {
            Strings.onLocaleChange.subscribe(refreshAction)
        }
    }

    fun dispose() {
        disposed = true
        Clock.mainThreadInstance().post {
            Strings.onLocaleChange.unsubscribe(refreshAction)
        }
        val button = button
        button.onClick.remove(liveClickListener)
        screen.view.clientItemState.momentModel.moment.onChange.remove(momentListener)
        // Ends any slide still running, so it stops moving the container after disposal.
        positionTween?.end()
    }

    fun onReady() {
        firstUpdate = true
        updateLiveState()
    }

    private var laidOut = false

    /**
     * Called after each layout of the screen; the first one ends a slide that layout started, so
     * the button shows in place. Later changes slide it.
     */
    fun afterLayout() {
        // Only the first layout ends the tween; later calls return at once, so later position
        // changes still animate.
        if (laidOut) return
        laidOut = true
        positionTween?.end()
    }

    fun setOfflineY(y: Int) {
        if (offlineY == y) return
        offlineY = y
        // Moves only when this position is the current target; otherwise the value is stored for
        // the next state switch.
        if (!live) animateTo(y.toFloat())
    }

    fun setLiveY(y: Int) {
        if (liveY == y) return
        liveY = y
        if (live) animateTo(y.toFloat())
    }

    /**
     * Slides the container's x to the target. The first call creates the tween and places the
     * container there directly, with no animation. Later calls retarget the tween, cancel any
     * slide in progress and start it again.
     */
    private fun animateTo(x: Float) {
        if (buttonY == x) return
        buttonY = x
        val tween = positionTween
        if (tween == null) {
            var xTween = DisplayObjectTweens.xTween(container)
            xTween.setDuration(500L)
            container.x = x
            xTween.addListener(tweenListener)
            positionTween = xTween
            return
        }
        tween.setTarget(x)
        if (tween.isRunning()) tween.cancel()
        tween.start()
    }

    private fun updateLabel() {
        val button = button
        button.ensureLabel().text = Strings.get("LIVE")
        button.invalidate()
    }

    fun updateLiveState() {
        // True when the moment is not live and no return to live is pending; the button then also
        // needs a timeOffset other than 2 and interstitials switched off.
        val live = !screen.view.clientItemState.momentModel.moment.isLive() && !screen.view.clientItemState.momentModel.momentController.isLiveTransitionPending
        val live2 = live && screen.timeOffset != 2 && !DebugFlags.interstitialsEnabled
        // An unchanged state does nothing, so repeated moment events cause no extra layout.
        if (this.live == live2) return
        this.live = live2
        screen.requestLayout()

        // The first change after onReady only shows or hides the button and clears the flag, so it
        // appears in place.
        if (firstUpdate) {
            button.isVisible = live2
            firstUpdate = false
            return
        }
        if (live2) {
            button.setFocusOnStage(true)
            // Slides to liveY only once the button has a parent.
            if (button.parent != null) animateTo(liveY.toFloat())
        } else {
            button.setFocusOnStage(false)
            animateTo(offlineY.toFloat())
        }
    }
}
