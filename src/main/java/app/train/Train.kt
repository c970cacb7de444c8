/*
 * Moves a chain of vans as one actor and drives its speed, halts and restarts from tick. In state
 * 0, tick accelerates, moves, checks for exit and plays wheel knocks; in other states it counts
 * down pauseTimer first, then startDelay. Halting at stopX sets state 3 and the short pause, whose
 * end arms restartDelay. A tap either starts the train or brakes it to zero and arms longStopTime.
 * The stationary flag and stopEvent follow their own timer in every state.
 */
package app.train

import app.landscape3.WheelActor
import math.MathUtil
import landscape2.LandscapeView3
import app.core.Clock
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import kotlin.math.max

public open class Train(
    landscapeView: LandscapeView3,
    private val type: String
) : WheelActor(landscapeView, DisplayObjectContainer()) {
    /**
     * Vans in the order they were added; each van's x is the summed length of the vans before it.
     */
    private val vans = ArrayList<TrainVan>()
    var totalLength: Float = 0f
    private var shortStopTime: Long = 3000L
    private var longStopTime: Long = 60000L
    private var restartDelay: Long = 2000L
    /**
     * Countdown to start(); -1 means off, as it also does for pauseTimer and stationaryTimer.
     */
    private var startDelay: Long = -1L
    private var pauseTimer: Long = -1L
    private var stationaryDuration: Long = 4000L
    private var stationaryTimer: Long = -1L
    /**
     * NaN means no halt is planned; accelerate resets it to NaN on arrival.
     */
    private var stopX: Float = Float.NaN
    /**
     * The JVM name keeps this public setter from clashing with the private setStationary.
     * Assigning the property skips stopEvent and the timer.
     */
    @set:JvmName("assignStationary")
    var stationary: Boolean = false
    @JvmField val stopEvent = EventDispatcher()
    private var locomotive: AbstractTrainVehicle? = null
    private var lastWheelSoundTime: Long = 0L
    private var stopPending: Boolean = false

    /**
     * speed keeps the base acceleration so that start() can restore ax after doTap has raised it.
     */
    init {
        ax = 0.000100000005f * landscapeVectorScale
        speed = ax
        isInteractive = true
        isFlipX = true
        setOffset(1500 * landscapeVectorScale)
    }

    /**
     * Runs when pauseTimer expires after a stopX halt; state 4 then lets tick count restartDelay
     * down to start().
     */
    private fun onPauseEnd () {
        pauseTimer = -1L
        stopFor(4000L)
        startDelay = restartDelay
        setState(4)
    }

    /**
     * stopEvent fires only on a change, but every true call restarts the countdown, which extends
     * the stationary period.
     */
    private fun setStationary (value: Boolean) {
        if (stationary != value) {
            stationary = value
            stopEvent.dispatch(value)
        }
        if (value) {
            stationaryTimer = stationaryDuration
        }
    }

    private fun playWheelKnock () {
        // Throws when there is no sound handle. spawnX and leaveX are the train's two ends: x to
        // x+totalLength for direction 1, otherwise x-totalLength to x.
        val manager = landscapeView.context.getSoundHandle() ?: throw IllegalStateException("Required value was null.")
        val spawnX = (if (direction == 1) x else x - totalLength).toFloat()
        val leaveX = (if (direction == 2) x else x + totalLength).toFloat()
        val lsWidth = landscapeView.landscape.viewWidth
        // With a width of 1000, a spawnX of 1200 pans 1.4; failing that, a leaveX of 200 pans
        // -0.6; any other case pans 0.
        val spawnPan = if (spawnX > lsWidth.toFloat()) (spawnX / lsWidth.toFloat()) * 2.0f - 1.0f else if (leaveX < lsWidth / 2) (leaveX / lsWidth.toFloat()) * 2.0f - 1.0f else 0f

        val volumeCoeff = 0.05f * landscapeView.scaleFactor
        val speedValue = MathUtil.map(vx, 0f, volumeCoeff, 0f, 1f) * 0.5f

        // leaveVolume maps leaveX, from half an offset left of the view up to its left edge, onto
        // 0..speedValue. spawnVolume then maps spawnX beyond the right edge onto leaveVolume..0.
        val leaveVolume = MathUtil.map(leaveX, 0f - getOffset() / 2f, 0f, 0f, speedValue)
        val spawnVolume = MathUtil.map(spawnX, lsWidth.toFloat(), getOffset() / 2f + lsWidth.toFloat(), leaveVolume, 0f)
        manager.startSound("train/wheel_knock.mp3", spawnVolume, spawnPan)
    }

    /**
     * The first call only records the time; after that a knock plays at most every 2000, and only
     * if vx is positive.
     */
    private fun updateWheelSound () {
        val currentTime = Clock.currentTimeMillis()
        if (lastWheelSoundTime == 0L) {
            lastWheelSoundTime = currentTime
        }
        if (currentTime > lastWheelSoundTime + 2000) {
            if (vx > 0f) playWheelKnock()
            lastWheelSoundTime = currentTime
        }
    }

    private fun moveBy (diff: Long) {
        x = (x + diff * vx * directionSign.toFloat()).toFloat()
    }

    private fun accelerate (diff: Long) {
        var acceleration = ax
        if (!stopX.isNaN()) {
            val distanceToStop = (stopX - x.toFloat()) * directionSign.toFloat()
            if (distanceToStop > 0f) {
                // Brakes only when the distance d is under the stopping distance vx²/(2ax), and
                // vx²/(2d) then reaches zero at d. Example: vx 0.2 and ax 0.0001 give a stopping
                // distance of 200, so at d 100 the acceleration is 0.0002. The crawl target keeps
                // the train creeping until it arrives.
                if (distanceToStop < vx * vx / ax / 2.0f) {
                    acceleration = vx * vx / distanceToStop / 2.0f
                    targetVx = landscapeVectorScale * 10.0f / 1000L
                    if (!stationary) stopFor(500L)
                }
            } else {
                // At or past stopX: snap to it, stop, and start the short pause.
                x = stopX
                vx = 0f
                targetVx = 0f
                stopX = Float.NaN
                setState(3)
                pauseTimer = shortStopTime
            }
        }
        if (!targetVx.isNaN() && vx != targetVx) {
            if (!(vx < targetVx)) acceleration = -acceleration
            val newVx = vx + acceleration * diff
            val remainingDistance = targetVx - newVx
            // A step that would cross targetVx is clamped to it instead.
            if ((acceleration > 0f) == (remainingDistance > 0f)) {
                vx = newVx
            } else {
                vx = targetVx
                if (targetVx == 0f) {
                    setState(1)
                    // Only a stop that doTap requested arms the long restart delay.
                    if (stopPending) {
                        stopPending = false
                        startDelay = longStopTime
                    }
                }
            }
        }
    }

    override fun setState(value: Int) {
            super.setState(value)
            if (value == 0) {
                startDelay = -1L
                stopPending = false
            }
        }

    fun setLocomotive (locomotive: AbstractTrainVehicle) {
        this.locomotive = locomotive
        addVan(locomotive)
    }

    /**
     * Van length must be set before adding, because it is read only here. Lengths 100 and 80, then
     * 60, give the new van an x of 180 and a totalLength of 240.
     */
    public fun addVan (newVan: TrainVan) {
        var vanOffset = 0f
        for (v in vans) {
            vanOffset += v.length.toFloat()
        }
        newVan.x = vanOffset
        newVan.updateMirrors()
        container.addChild(newVan)
        vans.add(newVan)
        totalLength = vanOffset + newVan.length.toFloat()
    }

    public fun getLocomotive (): AbstractTrainVehicle? = locomotive

    public fun getStopEvent (): EventDispatcher = stopEvent

    public fun isStationary (): Boolean = stationary

    public fun getType (): String = type

    public fun isStopped (): Boolean = getState() == 3 || getState() == 1

    public fun stopFor (duration: Long) {
        stationaryDuration = duration
        setStationary(true)
    }

    public fun setStopX (value: Float) {
        stopX = value
    }

    public fun setShortStopTime (value: Long) {
        shortStopTime = value
    }

    public fun setRestartDelay (value: Long) {
        restartDelay = value
    }

    override fun doMotion (e: PixiEvent) {
        super.doMotion(e)
        for (v in vans) {
            if (v.globalHitTest(e.x, e.y)) v.motion(e)
        }
    }

    override fun doTap (e: PixiEvent) {
        super.doTap(e)
        stopPending = false
        if (targetVx == 0f) {
            start()
            stopFor(4000L)
        } else {
            val baseSpeed = 0.000100000005f * landscapeVectorScale
            // Brakes hard enough to stop within 50 landscape units, but never below the base rate.
            // Example: scale 1 and vx 0.2 give 0.0004, which stops after 0.04/0.0008 = 50.
            ax = max(baseSpeed, vx * vx / (50 * landscapeVectorScale) / 2.0f)
            targetVx = 0f
            stopPending = true
            if (Math.abs(vx / landscapeVectorScale) > 0.12) stopFor(500L)
        }
    }

    override fun applyColorTransforms () {
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            for (v in vans) {
                v.applyDirection()
            }
        }

    override fun start () {
        super.start()
        ax = speed
        targetVx = angle
    }

    override fun tick (diff: Long) {
        super.tick(diff)
        if (getState() == 0) {
            accelerate(diff)
            if (vx != 0f) {
                moveBy(diff)
                // Exits once the far end passes inverseOffset for direction 1, or offsetX for
                // direction 2.
                if (direction == 1 && x + totalLength < inverseOffset || direction == 2 && x - totalLength > offsetX) {
                    exited()
                }
                updateWheelSound()
            }
            // The pause and restart timers below only run while the train is in another state; the
            // stationary countdown runs in every state.
        } else {
            if (pauseTimer != -1L) {
                pauseTimer -= diff
                if (pauseTimer < 0L) {
                    pauseTimer = -1L
                    onPauseEnd()
                }
            } else if (startDelay != -1L) {
                startDelay -= diff
                if (startDelay < 0L) {
                    startDelay = -1L
                    start()
                }
            }
        }
        if (stationaryTimer != -1L) {
            stationaryTimer -= diff
            if (stationaryTimer < 0L) {
                stationaryTimer = -1L
                setStationary(false)
            }
        }
    }
}
