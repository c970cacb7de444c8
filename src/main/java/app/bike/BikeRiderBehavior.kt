/*
 * Drives a man riding a bike. On start it mounts him and may arm a random timer. Each tick moves
 * him by his velocity, spins the "shatun" clip by the bike's wheelAngle while pedaling, and
 * switches between pedaling and coasting when the timer runs out. Once he passes the target X, the
 * tick ends the ride; while targetX is NaN it never ends on its own.
 */
package app.bike

import kotlin.random.Random
import math.MathUtil
import rs.lib.mp.pixi.DisplayObject
import app.man.script.Man
import app.man.script.ManAppearanceBase
import app.man.script.ManScript

class BikeRiderBehavior(man: Man, bike: ManBike) : ManScript(man) {

    private val bike = bike
    private var targetX = Float.NaN
    private lateinit var shatun: DisplayObject
    /**
     * Milliseconds left until the next pedal/coast switch; -1 turns switching off.
     */
    private var toggleTimer = -1f

    private var isPedaling = true

    private fun updateLightVisibility() {
        // The body animation plays only while the man is busy and pedaling, so coasting holds it
        // still.
        man.body.setAnimationPlaying(man.isBusy && isPedaling)
    }

    private fun randomizeSwitchTimer() {
        if (isPedaling) {
            toggleTimer = 1000 * MathUtil.randomFloat(2f, 8f)
        }
        else {
            toggleTimer = 1000 * MathUtil.randomFloat(2f, 8f)
        }
    }

    override fun doFinish() {
        if (this.isCancelled) return
        man.setOnBike(false)
        man.exited()
    }

    override fun onEnabledChanged(isPlay: Boolean) {
        if (actor.isDisposed) return
        updateLightVisibility()
    }

    override fun doStart() {
        man.setOnBike(true)
        shatun = bike.bikeClip.getChildByName("shatun")
        val q = man.body as ManAppearanceBase
        q.updateItems()
        updateLightVisibility()
        // About 80% of rides with a walkSpeed above zero get the 2000–8000 ms switch timer; the
        // rest pedal throughout.
        if (Random.nextDouble() < 0.8) {
            if (man.walkSpeed > 0*man.baseScale*man.scale) {
                randomizeSwitchTimer()
            }
        }
    }

    override fun doTick(l: Long) {
        actor.worldX = (actor.worldX + actor.vx * l)
        if (isPedaling) {
            shatun.rotation = shatun.rotation + bike.wheelAngle * l
        }
        if (toggleTimer != -1f) {
            toggleTimer -= l
            if (toggleTimer < 0) {
                isPedaling = !isPedaling
                updateLightVisibility()
                randomizeSwitchTimer()
            }
        }
        if (targetX.isNaN()) return
        // With direction 1 the target counts as reached once worldX drops below it, otherwise once
        // it rises above it; worldX is clamped to targetX first so the rider never ends past it.
        if (actor.direction == 1) {
            if (actor.worldX < targetX) {
                actor.worldX = targetX
                finish()
            }
        }
        else if (actor.worldX > targetX) {
            actor.worldX = targetX
            finish()
        }
    }

    fun setTargetX(value: Float) {
        targetX = value
    }
}
