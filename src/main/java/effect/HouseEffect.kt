package effect

import app.time.Timer
import house.room.NightWindow
import house.room.NightWindowContent
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.QuadShape

/**
 * The flickering glow of a television seen through a lit window: a pale blue quad over the
 * window's night picture whose brightness jumps at short random intervals while the window plays.
 * Making it takes the window's content place, so the effect follows that window.
 */
class HouseEffect(window: NightWindow) : NightWindowContent(window) {
    private val glow = QuadShape()
    private val timer = Timer(FLICKER_MIN_MS, 0)

    private val tickListener = ObjectEventListener<Any?> {
        flicker()
    }

    init {
        window.setContent(this)
        glow.color = GLOW_COLOR
        glow.alpha = 0f
        addChild(glow)
        timer.dispatcher.addListener(tickListener)
    }

    private fun flicker() {
        glow.alpha = ALPHA_MIN + (ALPHA_MAX - ALPHA_MIN) * RandomSource.nextFloat()
        // The next change comes after a fresh random pause, so the picture never settles into a beat.
        timer.delay = FLICKER_MIN_MS + ((FLICKER_MAX_MS - FLICKER_MIN_MS) * RandomSource.nextFloat()).toLong()
        timer.reset()
        timer.start()
    }

    override fun updateLayout() {
        glow.setSize(getWidth(), getHeight())
    }

    override fun onPlayChanged(play: Boolean) {
        if (play) flicker() else timer.stop()
    }

    override fun onShow() {
        updateLayout()
        if (isPlay) flicker()
    }

    override fun onHide() {
        timer.stop()
        glow.alpha = 0f
    }

    /** A light switch tap is left to the window. */
    override fun applyLight(lightOn: Boolean): Boolean = false

    override fun doDispose() {
        timer.stop()
        timer.dispatcher.removeListener(tickListener)
        super.doDispose()
    }

    private companion object {
        const val GLOW_COLOR = 0x9fc4ff
        const val ALPHA_MIN = 0.15f
        const val ALPHA_MAX = 0.55f
        const val FLICKER_MIN_MS = 80L
        const val FLICKER_MAX_MS = 700L
    }
}
