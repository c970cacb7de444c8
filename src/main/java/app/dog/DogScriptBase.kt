/*
 * Runs a repeating cycle for a spine actor in a winter village: wait a random timeout, load the
 * actor, play a GrandmaEntranceScript with a random variant index from 0 to 4, then wait again.
 * Each completion listener schedules the next step. The chain stops when the script is disposed or
 * not started, and the play step also needs the village life to be initialized. playMotionAt plays
 * a chosen variant at once and then rejoins the same cycle.
 */
package app.dog

import app.core.Clock
import app.landscape4.WinterLandscape
import app.landscape4.VillageLifePart
import app.script.MotionTween
import app.script.TimeoutScript
import app.spine.SpineActor
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer

class DogScriptBase(actor: SpineActor) : Actor2dScript(actor) {
    private val spineActor = actor
    private val landscapeView = spineActor.landscapeView
    /**
     * The cast throws ClassCastException unless the view's landscape is a WinterLandscape.
     */
    private val life: VillageLifePart = (landscapeView.landscape as WinterLandscape).life
    private val container: DisplayObjectContainer = life.container

    /**
     * Seeded from the current time when first used.
     */
    private val randomSource: Random by lazy {
        Random(Clock.currentTimeMs())
    }

    private val motionCompleteListener = object : MotionTween.MotionListener {
        override fun onFinished(m: MotionTween) {
            scheduleNextMotion()
        }
    }

    private val randomListener = object : MotionTween.MotionListener {
        override fun onFinished(m: MotionTween) {
            scheduleRandomMotion()
        }
    }

    private fun scheduleRandomMotion() {
        if (disposed || !isStarted) return
        // The timeout is drawn from 25000 up to but not including 35000, and when it ends
        // motionCompleteListener moves on to scheduleNextMotion.
        val motion = TimeoutScript(randomSource.nextLong(25000L, 35000L))
        motion.setTicker(landscapeView.context.ticker)
        runSubScriptWithCallback(motion, motionCompleteListener)
    }

    private fun scheduleNextMotion() {
        // Unlike the wait step, this one also requires the village life to be initialized.
        if (disposed || !isStarted || !life.initialized) return
        spineActor.loadAsync { _, _ ->
            val script = GrandmaEntranceScript(spineActor, randomSource.nextInt(5))
            runSubScriptWithCallback(script, randomListener)
        }
    }

    fun getActiveScript(): MotionTween? = parent

    /**
     * Skips the guards of scheduleNextMotion, then goes back to the waiting step through
     * randomListener.
     */
    fun playMotionAt(index: Int) {
        spineActor.loadAsync { _, _ ->
            val script = GrandmaEntranceScript(spineActor, index)
            runSubScriptWithCallback(script, randomListener)
        }
    }

    fun playRandomStart() {
        playMotionAt(randomSource.nextInt(5))
    }

    /**
     * Queues the first wait before the base run.
     */
    override fun run() {
        scheduleRandomMotion()
        super.run()
    }
}
