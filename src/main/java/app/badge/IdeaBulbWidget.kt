/*
 * Tints a bulb bitmap with a pulsing blue multiply colour. The constructor builds the bitmap and
 * subscribes a listener to the ticker, and each tick recomputes the tint strength from the wall
 * clock. setVisible shows or hides the bitmap and subscribes or unsubscribes in step, so a hidden
 * bulb receives no ticks.
 */
package app.badge

import app.core.Clock
import app.time.Ticker
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureBitmap
import app.scene.WeatherStage
import color.ColorTransform
import kotlin.math.abs

class IdeaBulbWidget(private val ticker: Ticker) {
    private var state: Int = ReadyForTutorial
    private var visible = true

    val bulb: TextureBitmap
    init {
        val atlas = WeatherStage.instance.uiAtlas
        this.bulb = TextureBitmap(atlas.getRegion("idea-bulb"))
        bulb.setColorLight(0x1577c3)
        state = Ticking
    }

    private fun subscribe() {
        ticker.onTick.add(animationListener)
    }

    private fun unsubscribe() {
        ticker.onTick.remove(animationListener)
    }

    private val animationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            update((value as Number).toLong())
        }

        fun update(l: Long) {
            if (state != Ticking) return
            // Strength follows a two-second triangle wave between 0.2 and 0.55. At 0 ms into the
            // cycle, |0 - 0.5| gives 0.2 + 0.35 = 0.55; at 1000 ms it drops to 0.2.
            val t = (0.2f + 0.7f * abs((Clock.currentTimeMs() % 2000L).toFloat() / 2000L - 0.5)).toFloat()
            val colorTransform = bulb.requestColorTransform()
            ColorTransform.setMulColor(colorTransform, 0x1577c3, t)
            bulb.applyColorTransform()
        }
    }

    /**
     * This must stay after animationListener's declaration, because initializers run in order and
     * the listener would not yet exist above it.
     */
    init {
        if (visible) subscribe()
    }

    fun setVisible(d: Boolean) {
        if (visible == d) return
        visible = d
        if (visible) {
            subscribe()
        } else {
            unsubscribe()
        }
        val bulb = bulb
        bulb.isVisible = visible
        // update ignores its argument; the call repaints the tint at once instead of waiting for
        // the next tick.
        animationListener.update(0L)
    }

    companion object {
        private const val ReadyForTutorial = 1
        private const val Ticking = 2
    }
}
