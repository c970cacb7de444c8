/*
 * Base for guides that point a Tooltip at an anchor button supplied by subclasses. onLaunch logs
 * the optional analytics event and defers attachTooltip to the GL thread, where the anchor starts
 * pulsing and the tooltip is shown and positioned. Listeners then refresh the tooltip on anchor
 * clicks, reposition it on layout changes and set tooltipShown on any input event. A change event
 * from the tooltip completes the guide, and completion defers detachTooltip, which removes those
 * listeners and disposes the tooltip.
 */
package app.guide2

import app.telemetry.Analytics
import app.ui4.PulseHighlight
import app.ui4.UiButton
import gl.particles.Vector2
import app.core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Tooltip
import yo.lib.mp.model.options.GeneralOptions

abstract class TooltipGuide(host: GuideController): TimerGuide(host) {
    protected var tooltipShown = false
    var tooltipTitle: String? = null
    var featureKey: String? = null
    var analyticsEvent: String? = null
    protected lateinit var tooltip: Tooltip
    private val skinListener = DismissListener()

    private val positionListener = PositionListener()

    private val windowModeListener = WindowModeListener()

    private val pointerListener = PointerListener()

    private inner class DismissListener : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            tooltip.refresh()
        }
    }

    private inner class PositionListener : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val anchor = anchorView
            val bounds = computeTooltipPosition(anchor)

            if (tooltip.stage != null) {
                tooltip.positionAtTarget(bounds)
            }
        }
    }

    private inner class WindowModeListener : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // updateMode is read now, before the deferred block, so the decision reflects the
            // change that raised this event.
            val markSeen = tooltip.updateMode == 2
            Clock.instance.runLater {
                if (markSeen) {
                    featureKey?.let { GeneralOptions.markFeatureSeen(it) }
                }

                if (active) {
                    complete()
                }
            }
        }
    }

    private inner class PointerListener : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            tooltipShown = true
        }
    }

    protected abstract val anchorView: UiButton

    private fun computeTooltipPosition(anchor: UiButton): Rectangle {
        // localToGlobal maps the anchor's local origin into stage coordinates, giving the target's
        // top-left corner.
        val v = Vector2(0f, 0f)
        anchor.localToGlobal(v, v)

        val bounds = Rectangle(v.values[0], v.values[1], anchor.width, anchor.height)

        // A target wholly above the top edge is pulled down until its bottom sits at zero; with
        // height 40 and y at minus 60, y becomes minus 40.
        if (bounds.y + bounds.height < 0) {
            bounds.y = 0 - bounds.height
        }

        // A target entirely left of the left edge is clamped so that its right side sits at
        // zero; with width 48 and x at minus 100, x becomes minus 48.
        if (bounds.x + bounds.width < 0) {
            bounds.x = 0 - bounds.width
        }

        return bounds
    }

    private fun detachTooltip() {
        // tooltip is created only in attachTooltip, so a guide that finished before that deferred
        // call ran has nothing to undo.
        if (!::tooltip.isInitialized) return

        val view = root
        val anchor = anchorView
        anchor.onClick.remove(skinListener)
        (anchor.upSkin as PulseHighlight).stopHighlight()

        view.layoutChanged.remove(positionListener)
        view.stage?.inputManager?.getEventDispatcher()?.removeListener(pointerListener)

        tooltip.changed.remove(windowModeListener)
        tooltip.dispose()
    }

    private fun attachTooltip() {
        val view = root
        val scale = view.requireStage().uiManager.scale

        // The anchor's upSkin must be a PulseHighlight; the cast fails otherwise.
        val anchor = anchorView
        (anchor.upSkin as PulseHighlight).startHighlight()

        tooltip = Tooltip()
        tooltip.changed.add(windowModeListener)
        tooltip.setText(tooltipTitle)
        tooltip.setTimeout(10000L)
        tooltip.setMaxWidth(250f * scale)
        tooltip.setAnchor(anchor)
        tooltip.show()
        view.addChild(tooltip)

        val bounds = computeTooltipPosition(anchor)
        tooltip.positionAtTarget(bounds)

        anchor.onClick.add(skinListener)

        view.layoutChanged.add(positionListener)
        view.requireStage().inputManager.getEventDispatcher().addListener(pointerListener)
    }

    override fun onLaunch() {
        analyticsEvent?.let{ Analytics.instance.logEvent(it, null) }

        model2.glThreadController.runLater {
            // The guide may have been dismissed before the GL thread got here, and its deferred
            // detach would already have run, so attaching now would leave the tooltip in place.
            if (finalized) return@runLater
            attachTooltip()
        }
    }

    fun isReadyToShow(): Boolean {
        // This is true only after launch and once more than 5000 ms have passed; launched at
        // 10000, it turns true at 15001, not at 15000.
        return isLaunched && Clock.now() - launchTimestamp > 5000L
    }

    override fun onStart() {
        super.onStart()
        model2.glThreadController.runLater {
            detachTooltip()
        }
    }

}
