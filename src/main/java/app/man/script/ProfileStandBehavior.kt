/*
 * Runs a man through a three-step profile stand: a one-shot task in state itemType, a random
 * pause, then a one-shot task in state outfitColor, after which the behavior finishes and the man
 * exits. profileStep tracks the phase. Both task completions reach firstListener, which uses the
 * step to decide between starting the pause and finishing. secondListener ends the pause and
 * launches the second task, and a cancelled sub-script stops the chain where it is.
 */
package app.man.script

import character.ManTask
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import app.script.TimeoutScript as DelayTimer
import app.script.MotionTween

class ProfileStandBehavior(man: Man) : ManScript(man) {
    private var delayTimer: DelayTimer? = null
    var itemType = 0
    var outfitColor = 0
    /**
     * 1 while the first task runs, 2 during the pause, 3 while the second task runs.
     */
    private var profileStep = 1

    private val firstListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            val value = e as MotionTween.FinishEvent
            val tween = value.script
            // Removed on every event, so each task reports only once; it is re-added for the
            // second task.
            tween.finishDispatcher.removeEventListener(this)
            if (tween.cancelled) return
            if (profileStep == 1) {
                profileStep = 2
                val second = 1000.0f
                // The pause lasts 1000 to 11000 ms, so a roll of 0.5 gives 6000 ms. One roll in a
                // hundred instead gives 10000 ms plus up to 100000 ms.
                var delay = (RandomSource.nextFloat() * 10 * second + second).toLong()
                // rarely stand much longer
                if (RandomSource.nextFloat() < 0.01) {
                    delay = (10000 + RandomSource.nextFloat() * 100 * second).toLong()
                }
                val timer = DelayTimer(delay)
                timer.start(man.ticker)
                timer.finishDispatcher.addEventListener(secondListener)
                runSubScript(timer)
                delayTimer = timer
            }
            else if (profileStep == 3) {
                onDelayFinished()
            }
        }
    }

    private val secondListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            val value = e as MotionTween.FinishEvent
            if (value.script.cancelled) return
            profileStep = 3
            val c = delayTimer
            if (c == null) {
                throw IllegalStateException("Required value was null.")
            }
            // The timer is detached and cleared before the next task starts, so a later pause
            // cannot reach a stale timer.
            c.finishDispatcher.removeEventListener(this)
            delayTimer = null
            val task = ManTask(man)
            task.setState(outfitColor)
            task.isOneShot = true
            task.events.addEventListener(firstListener)
            runSubScript(task)
        }
    }

    /**
     * A disposed behavior does not report the man as exited.
     */
    override fun doFinish() {
        if (this.disposed) return
        man.exited()
    }

    override fun doStart() {
        man.body.getArmature("Profile")
        man.direction = 1
        profileStep = 1
        val task = ManTask(man)
        task.setState(itemType)
        task.isOneShot = true
        task.events.addEventListener(firstListener)
        runSubScript(task)
    }

    private fun onDelayFinished() {
        finish()
    }
}
