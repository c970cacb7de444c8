/*
 * Spawns and retires BeaconPart cars along a road line at 5 × scale factor. On attach it places
 * one or two cars at random x positions. It then arms a timer whose listener adds a car just off a
 * view edge and re-arms itself with a fresh random delay of 10 to 20 seconds. Hiding stops the
 * timer and showing re-arms it. Finished cars come back through recycleCar. Detach stops and
 * unhooks the timer and removes all children.
 */
package airport

import app.random.RandomUtils
import app.time.Timer
import kotlin.math.floor
import kotlin.random.Random
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener

class CarsPart(name: String?, path: String?) : LandscapePart(name, path) {



    companion object {

    }

    private val spawnTimer: Timer = Timer(1000, 1)

    private val spawnTimerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            // Ticks arriving after detach are treated as a broken state and throw instead of
            // spawning.
            if (!this@CarsPart.attached) throw IllegalStateException("CarsPart is not attached")
            this@CarsPart.spawnEdgeCar()

            this@CarsPart.restartSpawnTimer()
        }

    }

    /**
     * The car starts half its width left of the view and moves right. With probability 0.5 it
     * starts half its width past the right edge, moving left and flipped. For example, with view
     * width 800 and car width 100, it starts at -50 or 850.
     */
    private fun spawnEdgeCar(): BeaconPart {
        val scaleFactor = this.getScaleFactor()
        var beaconPart = BeaconPart()
        this.addChild2(beaconPart)
        val actor = beaconPart.actor
        actor.vx = this.randomSpeed() * scaleFactor
        actor.worldX = -actor.width / 2f
        actor.worldY = scaleFactor * 5f
        if (Random.nextFloat() < 0.5) {
            actor.worldX = this.requireContext().viewWidth() + actor.width / 2f
            actor.vx = -actor.vx
            actor.isFlipX = true
        }
        beaconPart.startTween()
        return beaconPart
    }

    private fun spawnInitialCars() {
        // 1 + floor(2r) with r in [0, 1) gives 1 when r < 0.5 and 2 otherwise.
        val num = 1f + floor(2f * Random.nextFloat())
        for (i in 0 ..< num.toInt()) {
            this.spawnRoadCar()
        }
    }

    private fun spawnRoadCar(): BeaconPart {
        val scaleFactor = this.getScaleFactor()
        val beaconPart = BeaconPart()
        this.addChild2(beaconPart)
        val actor = beaconPart.actor
        actor.vx = this.randomSpeed() * scaleFactor
        // floor(r × (viewWidth + width)) shifted by -width/2 spans from fully off the left edge to
        // the right edge. With view width 800 and car width 100 this is -50 to 849.
        actor.worldX = (
            -actor.width / 2f
            + floor(Random.nextFloat() * (this.requireContext().viewWidth() + actor.width))
        )
        actor.worldY = scaleFactor * 5f
        if (Random.nextFloat() < 0.5f) {
            actor.vx = -actor.vx
            actor.isFlipX = true
        }
        beaconPart.startTween()
        return beaconPart
    }

    private fun randomSpeed(): Float {
        // Gives 20 to 70 units per second before the caller multiplies it by the scale factor.
        return 20f + 50f * Random.nextFloat()
    }

    private fun restartSpawnTimer() {
        val delay = RandomUtils.range(10000f, 20000f).toLong()
        this.spawnTimer.setDelay(delay)
        // The timer is reset before start so the new delay counts from now.
        this.spawnTimer.reset()
        this.spawnTimer.start()
    }

    private fun onDeltaWithMovement() {
        updateIdleCars()
    }

    private fun updateIdleCars() {
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all) {
            this.onDeltaWithMovement()
        } else {
            if (delta.light) {
                this.updateIdleCars()
            }
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        if (!visible) {
            this.spawnTimer.stop()
        } else {
            this.restartSpawnTimer()
        }
    }

    fun recycleCar(p: BeaconPart) {
        // This is the path taken when a car's tween finishes.
        p.dispose3()
    }

    override fun onAttachSetup() {
        this.spawnInitialCars()
        this.restartSpawnTimer()
        this.spawnTimer.onTick.add(this.spawnTimerListener)
    }

    override fun onDetach() {
        this.spawnTimer.stop()
        this.spawnTimer.onTick.remove(this.spawnTimerListener)
        this.removeAllChildren()
    }
}
