/*
 * Drives one animated animal sprite inside a landscape: it adds the sprite to the container, tints
 * it by day and light, walks it in from an edge, later walks it back out, and answers taps with
 * sounds and behaviors. Control moves through behavior scripts run on the sprite, whose finish
 * callbacks chain back into wandering, idling or a fresh exit cycle. onStart creates the lateinit
 * timers, so it must run before onAttachSetup, onVisibleChanged or onDetach touch them. The
 * control-point listener compares screen position with the area bounds to hand the part back to
 * the host or start an idle script.
 */
package app.horse

import app.horse2.HorseSprite
import app.horse.behavior.HorseHeadDownBehavior
import app.horse.behavior.HorseIdleBehavior
import app.horse.behavior.HorseJumpBehavior
import app.horse.behavior.HorseMoveScript
import app.horse.behavior.HorseWanderBehavior
import app.horse.behavior.IdleScript
import app.random.RandomUtils
import app.time.Timer
import app.ui3.BoxInserter
import app.ui3.TapListener
import app.sound.FloatSupplier
import gl.particles.Vector2
import landscape.LandscapeDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import color.ColorTransform
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureAnimation
import app.script.MotionTween.MotionListener
import app.script.ScriptQueue
import app.core.DebugFlags
import app.core.DirectionUtils
import app.core.Log2
import yo.lib.mp.gl.sound.HorseSoundController as HorseSound

/**
 * area.offsetX and area.fadeDuration serve as the lower and upper x bounds in unscaled units,
 * multiplied by scaleFactor wherever they are compared with sprite screen positions.
 */
class WalkingHorsePart(private val host: WalkingHorsesPart, val area: LayoutParams, spriteIndex: Int, clipSet: Array<TextureAnimation>, path: String? = null, anchor: String? = null) : LandscapePart(path, anchor) {
    val sprite: HorseSprite = HorseSprite(spriteIndex, clipSet)
    var horseName = "Millie"
    private var colorTint = 0xffffff
    /**
     * Multiplied with scaleFactor only in onStart, so setScale must be called before start to have
     * any effect.
     */
    private var horseScale4 = 1f
    private var lastWorldY: Float = 0.toFloat()
    private lateinit var exitTimer: Timer
    private lateinit var resetPressCountTimer: Timer
    /**
     * Taps counted inside the current five-second window, cleared by resetPressListener or
     * onExitFinished.
     */
    private var pressCount = 0
    /**
     * Non-null while a jump behavior runs; it blocks tap idling, control-point checks and
     * exit-timer restarts on becoming visible.
     */
    private var activeWalkScript: HorseJumpBehavior? = null
    private var idleScript: IdleScript? = null
    private var horseSound: HorseSound? = null
    private var updateCount = 0
    private val pointerDispatcher = TapListener()

    private val touchListener = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            e.consumed = true
            // For role 0 a first draw below 0.2 gives a neigh (20%); otherwise a second draw below
            // 0.05 gives a long neigh (0.8 × 0.05 = 4%), leaving 76% for a snort. Role 1 uses cow
            // sounds and any other role passes null.
            val sound: String?
            val season = sprite.role
            if (season == 0) {
                val lot = RandomSource.nextFloat()
                if (lot < 0.2) {
                    sound = RandomUtils.randomElement(HorseSound.neigh)
                } else if (RandomSource.nextFloat() < 0.05) {
                    sound = RandomUtils.randomElement(HorseSound.neighLong)
                } else {
                    sound = RandomUtils.randomElement(HorseSound.snort)
                }
            } else {
                if (sprite.role == 1) {
                    sound = RandomUtils.randomElement(HorseSound.cowSounds())
                } else {
                    sound = null
                }

            }
            horseSound?.playSound(sound)
            // Restarting on each tap means pressCount only returns to zero after five seconds with
            // no taps.
            resetPressCountTimer.reset()
            resetPressCountTimer.start()
            pressCount++
            if (pressCount <= 2 && activeWalkScript == null) {
                if (pressCount == 1) {
                    val script = HorseIdleBehavior(sprite)
                    script.headDownMode = 3
                    script.duration = 8000L
                    script.onFinishCallback = onWalkFinished
                    sprite.runNextScript(script)
                }

                return
            }
            beginExitWalk()
        }
    }

    /**
     * Resumes wandering only when the script reports isFinished; otherwise nothing follows.
     */
    private val onWalkFinished = MotionListener { s ->
        if (!s.isFinished) return@MotionListener
        startWander()
    }

    /**
     * Clears the jump state and tap count so taps start over, resumes wandering, and rearms the
     * exit timer that beginExitWalk stopped.
     */
    private val onExitFinished = MotionListener { s ->
        if (!s.isFinished) return@MotionListener
        activeWalkScript = null
        pressCount = 0
        startWander()
        restartExitTimer()
    }

    private val exitTimerListener = ObjectEventListener<Any?> { event ->
        walkOut()
    }

    private val resetPressListener = ObjectEventListener<Any?> { event ->
        pressCount = 0
    }

    /**
     * Example for direction 1 with area.visible, sizeScale 1, scaleFactor 2 and offsetX 100: the
     * host is notified once screenX is at most (100 - 25) × 2 = 150. The other direction mirrors
     * this against fadeDuration, and the non-exit branches start an idle script once the body
     * overlaps the bound.
     */
    private val controlPointListener = ObjectEventListener<Any?> { event ->
        if (activeWalkScript != null) return@ObjectEventListener
        if (idleScript != null) return@ObjectEventListener
        val actor = sprite
        val width = 50 * sprite.sizeScale
        if (actor.direction == 1) {
            if (this@WalkingHorsePart.area.visible) {
                if (actor.screenX <= (this@WalkingHorsePart.area.offsetX - (50 * sprite.sizeScale) / 2) * scaleFactor) {
                    notifyHostExit()
                }
            } else {
                if (actor.screenX - width < this@WalkingHorsePart.area.offsetX * scaleFactor) {
                    startIdleScript()
                }
            }
        } else {
            if (this@WalkingHorsePart.area.mirrored) {
                if (actor.screenX >= ((area.fadeDuration + (50 * sprite.sizeScale) / 2) * scaleFactor)) notifyHostExit()
            } else {
                if (actor.screenX + width > this@WalkingHorsePart.area.fadeDuration * scaleFactor) {
                    startIdleScript()
                }
            }
        }
    }

    /**
     * Clearing idleScript lets control-point checks run again.
     */
    private val onIdleFinished = MotionListener { s ->
        if (!s.isFinished) return@MotionListener
        idleScript = null
        startWander()
    }

    init {
        pseudoZ = 1000f
        sprite.name = "horse"
    }

    /**
     * Returns early when the sprite already has a parent, so a repeated attach never inserts it
     * twice. Role 0 on a weekend gets the other name and tint 0xbf9260; otherwise the tint is
     * 0xffffff.
     */
    private fun initializeHorse() {
        if (isOnStage) return

        var tint = 0xffffff
        horseName = "Millie"
        if (sprite.role == 0) {
            val context = context2
            val day = context.day
            if (day.isWeekend) {
                horseName = "Billy"
                tint = 0xbf9260
            }
        }
        colorTint = tint

        val inserter = createAddToParentAction()
        inserter.insertChild(sprite)
        sprite.onControlPoint.add(controlPointListener)
        applyColorTint()
    }

    private fun createAddToParentAction(): BoxInserter {
        val inserter = BoxInserter(container)
        return inserter
    }

    private fun notifyHostExit() {
        host.removeHorsePart(this)
    }

    private val isOnStage: Boolean
        get() {
            return sprite.parent != null
        }

    private val shouldRecycle: Boolean
        get() {
            return false
        }

    /**
     * A running jump is only asked to jump again. A new jump takes the current worldY as ground
     * and stops the exit timer so walkOut cannot start mid-jump.
     */
    private fun beginExitWalk() {
        val script: HorseJumpBehavior
        val activeWalkScript = this.activeWalkScript
        if (activeWalkScript != null) {
            if (activeWalkScript != null) activeWalkScript.requestJump()
            return
        }

        script = HorseJumpBehavior(sprite)
        script.headDownMode = 3
        lastWorldY = sprite.worldY
        script.groundY = sprite.worldY
        script.onFinishCallback = onExitFinished
        sprite.runNextScript(script)
        exitTimer.stop()
        this.activeWalkScript = script
    }

    /**
     * Returns 1 or 2 with equal odds, never 0.
     */
    private fun pickEntranceSide(): Int {
        var side: Int
        val lot = RandomSource.nextFloat()
        side = if (lot < 0.5) 1 else 2
        return side
    }

    /**
     * Unsubscribes before removal; throws if the sprite was disposed while still parented.
     */
    private fun removeFromStage() {
        if (!this.isOnStage) return

        sprite.onControlPoint.remove(controlPointListener)
        if (sprite.isDisposed) throw RuntimeException("Horse is already disposed")
        container.removeChild(sprite)
    }

    /**
     * For example, a draw of 12 minutes gives 12 × 60 × 1000 = 720000 ms before walkOut fires.
     */
    private fun restartExitTimer() {
        val minutes = RandomUtils.randomBetween(10, 15)
        exitTimer.setDelay((minutes * 60 * 1000).toLong())
        exitTimer.reset()
        exitTimer.start()
    }

    /**
     * Cancels any earlier idle script first so idleScript tracks only the newest one.
     */
    fun startIdleScript() {
        val previous = idleScript
        if (previous != null) {
            previous.cancel()
        }
        val script = IdleScript(sprite)
        script.onFinishCallback = onIdleFinished
        sprite.runNextScript(script)
        idleScript = script
    }

    private fun updateAppearance() {
        walkOutIfNeeded()
        applyColorTint()
    }

    private fun walkOutIfNeeded() {
        if (shouldRecycle) {
            if (!isOnStage) return
            walkOut()
        }
    }

    /**
     * A fresh transform is filled for depth pseudoZ (1000) on the "ground" layer with colorTint,
     * then applied to the sprite.
     */
    private fun applyColorTint() {
        val m: FloatArray

        m = ColorTransform.create()
        context2.findColorTransform(m, pseudoZ, "ground", colorTint)
        sprite.setColorTransform(m)
    }

    /**
     * Timers, sound and tap handling exist only after onStart, so they are torn down only when
     * started; the sprite is disposed either way.
     */
    override fun onDispose() {
        updateCount++
        if (started) {
            pointerDispatcher.detach()
            val sound = horseSound
            if (sound != null) {
                sound.stop()
            }

            exitTimer.onTick.remove(exitTimerListener)
            resetPressCountTimer.onTick.remove(resetPressListener)
        }
        sprite.dispose()
    }

    /**
     * Full or day changes run the walk-out check and retint; a light-only change just retints.
     */
    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.day) {
            updateAppearance()
        } else if (delta.light) {
            applyColorTint()
        }
    }

    /**
     * Hiding stops the exit timer; showing restarts it with a new random delay only when the
     * sprite is on stage and no jump is running.
     */
    override fun onVisibleChanged(z: Boolean) {
        sprite.isPlay = z
        horseSound?.setMuted(z)
        if (!z) {
            exitTimer.stop()
        } else {
            if (isOnStage) {
                if (activeWalkScript == null) {
                    restartExitTimer()
                }
            }
        }
    }

    override fun onStart() {
        horseSound = HorseSound(context2.soundManager, sprite.role)
        val horseSound = horseSound
        if (horseSound != null) {
            // pan from -1 (left edge) to 1 (right edge) following the horse
            horseSound.volumeSource = object : FloatSupplier {
                override fun run(): Float {
                    // Example: screenX at half of viewWidth gives 0.5 × 2 - 1 = 0.
                    return sprite.screenX / landscape.viewWidth * 2 - 1
                }
            }
        }
        sprite.scale = horseScale4 * scaleFactor
        sprite.sizeScale = scaleFactor
        // The hit box is 50 × 50 scaled and centred on the origin; with scaleFactor 2 it is (-50,
        // -50, 100, 100).
        val w = 50 * sprite.sizeScale
        val h = 50 * sprite.sizeScale
        sprite.hitRect = Rectangle(-w / 2, -h / 2, w, h)
        // The 1000 ms delay is replaced by restartExitTimer before each start.
        exitTimer = Timer(1000, 1)
        exitTimer.onTick.add(exitTimerListener)
        resetPressCountTimer = Timer(5000, 1)
        resetPressCountTimer.onTick.add(resetPressListener)
        pointerDispatcher.attach(sprite, touchListener)
        sprite.isInteractive = true
    }

    fun startWander() {
        val script = HorseWanderBehavior(sprite)
        sprite.runNextScript(script)
    }


    /**
     * Side 1 gets direction 1 and an x in the upper half of the area, side 0 direction 2 and the
     * lower half; with offsetX 0 and fadeDuration 200, side 1 picks from 100 to 200. isPlacing
     * stays true until walkIn clears it.
     */
    fun placeAtEntrance() {
        var side: Int
        var lot: Float = RandomSource.nextFloat()
        if (lot < 0.5f) {
            side = 1
        } else {
            side = 0
        }
        sprite.direction = if (side != 0) 1 else 2

        sprite.isPlacing = true
        var x: Float
        if (side != 0) {
            x = RandomUtils.randomFloatBetween(area.offsetX + (area.fadeDuration - area.offsetX) / 2, area.fadeDuration)
        } else {
            x = RandomUtils.randomFloatBetween(area.offsetX, area.offsetX + (area.fadeDuration - area.offsetX) / 2)
        }

        sprite.worldX = x * scaleFactor
    }

    fun setColorTint(value: Int) {
        this.colorTint = value
    }

    fun setScale(value: Float) {
        this.horseScale4 = value
    }

    fun walkIn() {
        var side: Int
        // Hidden areas enter from side 1, mirrored ones from a random side resolved through
        // DirectionUtils, and others from side 2.
        if (!area.visible) {
            side = 1
        } else if (area.mirrored) {
            side = DirectionUtils.resolve(pickEntranceSide())
        } else {
            side = 2
        }
        if (side == 0) {
            Log2.log("WalkingHorsePart.walkIn(), no entrance")
            return
        }

        // Unscaled distance of 0 to 100 between the entry point and the first stop.
        val gap = RandomSource.nextFloat() * 100
        val startX: Float
        val x: Float

        val devSpec = DebugFlags
        // position at entrance
        sprite.direction = side
        val ls = landscape.requireStage()
        // The stage's left edge is mapped into container coordinates, and entry takes the larger
        // of 25 left of offsetX and 25 left of that edge; with scaleFactor 1, offsetX 100 and the
        // edge at 0, entry is max(75, -25) = 75 and the stop is 75 + gap.
        if (side == 2) {
            val start = Vector2(0f, 0f)
            ls.localToGlobal(start, start)
            container.globalToLocal(start, start)
            val npos = start.toArray()
            val limit = (this.area.offsetX - 25) * scaleFactor
            val limit2 = npos[0] - scaleFactor * 25
            val entranceX = Math.max(limit, limit2)
            startX = entranceX
            x = startX + gap * scaleFactor
        } else {
            val start = Vector2(ls.width.toFloat(), 0f)
            ls.localToGlobal(start, start)
            container.globalToLocal(start, start)
            val npos = start.toArray()
            val limit = (this.area.fadeDuration + 25) * scaleFactor
            val limit2 = npos[0] + scaleFactor * 25
            val entranceX = Math.min(limit, limit2)
            startX = entranceX
            x = startX - gap * scaleFactor
        }
        sprite.setScreenX(startX)

        sprite.isPlacing = false
        val script = ScriptQueue()
        script.enqueue(HorseMoveScript(sprite).apply {
            setStopX(x)
        })
        script.enqueue(HorseWanderBehavior(sprite))
        sprite.runScript(script)

        // Each walk-in arms a new 10 to 15 minute exit delay.
        restartExitTimer()
    }

    /**
     * initializeHorse must add the sprite before play state, sound and the exit timer are set up.
     */
    override fun onAttachSetup() {
        initializeHorse()
        sprite.isPlay = isPlaying()
        horseSound?.setMuted(isPlaying())
        horseSound?.start()
        restartExitTimer()
    }

    fun walkOut() {
        // Hidden areas leave by side 2, unmirrored ones by side 1, mirrored ones by a random side.
        val side = if (!area.visible) 2 else if (!area.mirrored) 1 else pickEntranceSide()
        if (side == 0) {
            Log2.log("WalkingHorsePart.walkOut(), no entrance")
            return
        }

        var x: Float
        val script = ScriptQueue()

        val headDown = HorseHeadDownBehavior(sprite)
        headDown.mode = 4
        script.enqueue(headDown)

        val move = HorseMoveScript(sprite)
        if (side == 1) {
            // The target lies one unscaled unit past the line controlPointListener checks; with
            // offsetX 100 and sizeScale 1 it is 100 - 25 - 1 = 74, then scaled.
            x = area.offsetX - sprite.sizeScale * 50 / 2 - 1
        } else {
            x = area.fadeDuration + sprite.sizeScale * 50 / 2 + 1
        }
        move.setStopX(x * scaleFactor)

        script.enqueue(move)

        sprite.runNextScript(script)
    }

    /**
     * Stops the exit timer so walkOut cannot fire on a detached sprite, then removes the sprite
     * and its listener.
     */
    override fun onDetach() {
        exitTimer.stop()
        removeFromStage()
    }

    companion object {
    }
}
