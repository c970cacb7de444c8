/*
 * Attaches an analog clock to a landscape part by building a ClockController over the part's
 * container in onAttachSetup, then forwarding landscape updates to it and recoloring the face and
 * hands. Full or time updates refresh the hands and colors, while light-only updates just recolor.
 * onAttachSetup must run before any other override, since each of them uses the lateinit clock,
 * and onDetach disposes it.
 */
package app.clock2

import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage

class Clock(path: String, pseudoZ: Float) : LandscapePart(path) {
    private lateinit var clock: ClockController

    init {
        this.pseudoZ = pseudoZ
    }

    private fun updateClock() {
        clock.refreshHands()
        applyColors()
    }

    /**
     * By day the face takes the "light" layer transform and in the dark the plain one, while both
     * hands always take the plain one.
     */
    private fun applyColors() {
        val isDay = !context.weather.isDark
        // Both vectors are scratch objects owned by the current stage, reused here instead of
        // allocated.
        val primary = PixiStage.current().scratchVectorA
        context.renderLayer(primary, pseudoZ, null)
        val secondary = PixiStage.current().scratchVectorB
        context.renderLayer(secondary, pseudoZ, "light")
        val face = container.getChildByName("face")
        val hourHandle = container.getChildByName("hour_handle")
        val minuteHandle = container.getChildByName("minute_handle")
        face.setColorTransform(if (isDay) secondary else primary)
        hourHandle.setColorTransform(primary)
        minuteHandle.setColorTransform(primary)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.momentDelta != null) {
            updateClock()
        } else if (delta.light) {
            applyColors()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        clock.setVisible(value)
    }

    override fun onAttachSetup() {
        // Keeps a hit rectangle that is already set and otherwise falls back to the container's
        // current bounds.
        if (container.hitRect == null) {
            container.hitRect = DisplayUtil.getBounds(container)
        }
        clock = ClockController(landscape, container)
        // Ticking starts only if the part is already playing, and later changes arrive through
        // onVisibleChanged.
        clock.setVisible(isPlaying())
        updateClock()
    }

    override fun onDetach() {
        clock.dispose()
    }
}
