/*
 * Tilts a house part with the wind. A listener added on attach recomputes sway on each wind change
 * and then has every Lantern child re-read it; the listener is removed on detach.
 */
package house

import animation4.SwayUtil
import app.pelvalix.BridgeLandscape
import kotlin.math.abs
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener

class House: LandscapePart("house_mc") {

    private val swayListener = object: ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateSway()
            // The lanterns read house.sway in refreshStick, so updateSway must run first.
            for (m in children) if (m is Lantern) m.refreshStick()
        }
    }

    init {
        addChild(Lantern("lantern1_mc"))
    }

    override fun onStart() {
    }

    var sway = 0f
        private set

    /**
     * Limits the wind to ±8 before sway is computed with factor 3; e.g. -12.5 becomes -8.
     */
    private fun computeSway(): Float {
        var wind = (landscape as BridgeLandscape).windModel.currentWind()
        // Clamp to [-8, 8]
        if (abs(wind) > 8f) wind = if (wind > 0) 8f else -8f
        return SwayUtil.computeSway(wind, 3f)
    }

    private fun updateSway() {
        sway = computeSway()
    }

    override fun onAttachSetup() {
        updateSway()
        (landscape as BridgeLandscape).windModel.changeSignal.add(swayListener)
    }

    override fun onDetach() {
        (landscape as BridgeLandscape).windModel.changeSignal.remove(swayListener)
    }

    companion object {
    }
}
