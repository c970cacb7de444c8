package app.scene.seasonal

import app.landscape.widgets.DecorSprite
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

/**
 * A decor sprite with a wheel that the wind turns, such as a windmill's sails: the "wheel" child
 * spins on the frame timer, faster in stronger wind, turning with the wind's sign, while the
 * landscape plays.
 */
class WheelSpinner(name: String, pseudoZ: Float) : DecorSprite(name, pseudoZ) {
    private var wheel: DisplayObject? = null

    private val tickListener = ObjectEventListener<Any?> {
        spin(context.renderer.frameTimer.delta)
    }

    override fun onAttachSetup() {
        super.onAttachSetup()
        wheel = container.getChildByNameOrNull("wheel")
        context.renderer.frameTimer.onTick.addListener(tickListener)
    }

    override fun onDetach() {
        context.renderer.frameTimer.onTick.removeListener(tickListener)
        wheel = null
        super.onDetach()
    }

    private fun spin(dtMs: Long) {
        val w = wheel ?: return
        if (!isPlaying()) return
        val wind = context.windSpeed
        // A calm day still turns the wheel slowly; at 20 m/s and above it makes a turn in 2 s.
        val turnsPerMs = (MIN_TURNS + (MAX_TURNS - MIN_TURNS) * min(abs(wind), 20f) / 20f) / 1000f
        val sign = if (wind < 0f) -1f else 1f
        w.rotation = ((w.rotation + sign * turnsPerMs * dtMs * 2f * PI.toFloat()) % (2f * PI.toFloat()))
    }

    private companion object {
        const val MIN_TURNS = 0.05f
        const val MAX_TURNS = 0.5f
    }
}
