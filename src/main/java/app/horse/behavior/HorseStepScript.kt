/*
 * Plays one half of a horse's walk cycle per step, on the walk or head-down walk track, and picks
 * the frame range from stepPhase and role. Each time the player reaches its end frame,
 * StepListener flips stepPhase, loads the next half's range and notifies onComplete. It then
 * either pauses for the next step or finishes once the step count runs out.
 */
package app.horse.behavior

import app.core.DebugFlags
import app.core.Log2
import app.horse2.HorseSprite
import app.script.MotionTween
import rs.lib.mp.pixi.MovieClipPlayer

class HorseStepScript(horse: HorseSprite) : HorseBehavior(horse) {
    var speed = 30
    /**
     * -1 means no step limit; 0 makes doStart log and finish at once.
     */
    private var stepsLeft = -1
    lateinit var track: MovieClipPlayer
        private set

    private val listener: MovieClipPlayer.FinishListener = StepListener(horse, this)

    fun setStepsLeft(value: Int) {
        stepsLeft = value
    }

    fun pause() {
        track.setPaused(false)
    }

    override fun onEnabledChanged(value: Boolean) {
        if (!this.running) return

        track.setPaused(value)
    }

    override fun doStart() {
        if (horse.isDisposed) {
            throw IllegalStateException("disposed, horse.script=" + horse.script)
        }

        val headDown = horse.headDown
        val trackStack = horse.trackStack
        val steps = stepsLeft
        if (steps == 0) {
            Log2.logSevere("HorseStepScript.doStart(), unexpected step count=" + steps)
            finish()
            return
        } else {
            val name = if (headDown) {
                "walk_head_down"
            } else {
                "walk"
            }
            val player = trackStack.selectTrackByName(name)
            applyFrame(player)
            // The frame rate is speed divided by DebugFlags.scale, so 30 with a scale of 1.
            player.setFrameRate((speed / DebugFlags.scale).toInt())
            player.listener = this.listener
            player.setPaused(isEnabled)
            this.track = player
        }
    }

    // Step phase 1 plays the first half of the walk cycle, phase 2 the second half
    private fun applyFrame(player: MovieClipPlayer) {
        val headDown = horse.headDown

        // For role 0 the split is floor(33 / 2) = 16, so phase 1 plays frames 2..16 and the other
        // phase plays 17 to the end (-1); with 81 frames the ranges are 2..40 and 41 onward.
        val totalFrames = if (headDown) 81 else 33

        if (horse.stepPhase == 1) {
            if (horse.role == 0) {
                player.setStartFrame(2)
                val middle = kotlin.math.floor((totalFrames / 2.0f)).toInt()
                player.setEndFrame(middle)

            } else if (horse.role == 1) {
                if (headDown) {
                    player.setStartFrame(1)
                    player.setEndFrame(52)
                } else {
                    player.setStartFrame(2)
                    player.setEndFrame(23)
                }
            }
        } else if (horse.role == 0) {
            // This branch runs for any stepPhase other than 1, including 0; roles other than 0 and
            // 1 leave the player's range unchanged.
            player.setStartFrame((kotlin.math.floor((totalFrames / 2.0f)) + 1).toInt())
            player.setEndFrame(-1)
        } else if (horse.role == 1) {
            if (headDown) {
                player.setStartFrame(52)
                player.setEndFrame(-1)
            } else {
                player.setStartFrame(24)
                player.setEndFrame(-1)
            }
        }
    }

    private class StepListener(
        private val horse: HorseSprite,
        private val script: HorseStepScript
    ) : MovieClipPlayer.FinishListener {
        override fun onFinished(playerInstance: MovieClipPlayer) {
            // Any phase other than 1 becomes 1.
            horse.stepPhase = if (horse.stepPhase == 1) 2 else 1
            script.applyFrame(playerInstance)

            horse.controlPoint()

            // running is checked again after onComplete, because a listener such as the stop check
            // can finish this script.
            if (!script.running) return

            script.onComplete?.onFinished(script)

            if (!script.running) return

            if (script.stepsLeft == -1) {
                // The player stops at the end of each step and plays on into the next. With -1 the script
                // never finishes by itself.
                playerInstance.setPaused(true)
            } else {
                // Example: stepsLeft 2 pauses after the first step at 1 and finishes after the
                // second step at 0.
                script.stepsLeft -= 1
                if (script.stepsLeft != 0) {
                    playerInstance.setPaused(true)
                } else {
                    script.finish()
                }
            }
        }
    }

    var onComplete: MotionTween.MotionListener? = null
}
