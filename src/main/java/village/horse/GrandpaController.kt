/*
 * Drives a horse spine actor through repeated visits in a winter village landscape. Each visit
 * runs as a Horse subscript. When the visit finishes, scheduleListener starts a timeout of a
 * random length drawn from idleDelay. When the timeout finishes, restartListener picks the next
 * visit, so the cycle repeats without end. On start there is a 30% chance of an immediate
 * variant-7 visit instead of waiting. isVisiting, stop and isNearLandmark treat the script's
 * current parent as the running Horse.
 */
package village.horse

import app.core.Clock
import app.core.DebugFlags
import app.grandpa.AnimalActor as ScriptGrandpaController
import app.landscape4.WinterLandscape
import app.landscape4.VillageLifePart
import app.script.MotionTween
import app.script.TimeoutScript
import app.spine.SpineActor
import landscape2.LandscapeView3
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.random.Random
import kotlin.random.nextInt

class GrandpaController(private val spineActor: SpineActor) : Actor2dScript(spineActor) {
    companion object {
        private val idleDelay = 60000 .. 240000
    }

    /**
     * The seed mixes the current time with the identity hash, so two controllers created in the
     * same millisecond draw different delays.
     */
    private val random: Random by lazy { Random(Clock.currentTimeMs() + this.hashCode()) }

    private val landscapeView: LandscapeView3 = spineActor.landscapeView
    private val lifePart: VillageLifePart = (landscapeView.landscape as WinterLandscape).life

    private val parentContainer: DisplayObjectContainer = lifePart.container

    private val restartListener = object : MotionTween.MotionListener {
        override fun onFinished(script: MotionTween) {
            chooseVisit()
        }
    }

    private val scheduleListener = object : MotionTween.MotionListener {
        override fun onFinished(script: MotionTween) {
            scheduleVisit()
        }
    }

    /**
     * With verbose logging on, a random variant of 0, 1 or 6 is used; otherwise every restart uses
     * variant 6.
     */
    private fun chooseVisit() {
        if (DebugFlags.verboseLogging) {
            startRandomVisit()
        } else {
            startVisit(6)
        }
    }

    val isVisiting: Boolean
        get() = (parent as? Horse)?.running==true

    /** Ends the running visit early; the next one is scheduled as after any visit. */
    fun stop() {
        // Returns without scheduling when no Horse is running, for example while a timeout is
        // pending.
        val horse = parent as? Horse ?: return
        horse.cancel()
        scheduleVisit()
    }

    fun isNearLandmark(): Boolean {
        val horse = parent as? Horse ?: return false
        if (!horse.running) return false
        // True only while a visit runs and the actor's XZ position is within 50 of the
        // primary-index subgraph.
        return lifePart.navGraph.subgraph(lifePart.primaryIndices).distanceToGraph(spineActor.worldPositionXZ) < 50f
    }

    /**
     * The setup runs after the spine asset loads asynchronously, and the Horse starts only after
     * that point.
     */
    fun startVisit(variant: Int, force: Boolean = false) {
        spineActor.loadAsync { _, _ ->
            spineActor.spineObject.skeleton.setSkin("grey")
            spineActor.updateHitRect()

            spineActor.onTap.add(lifePart.horseSkinListener)

            parentContainer.addChild(spineActor)
            var i = variant
            // Variants 2–5 involve the grandpa actor. When he is not running a script, force plays
            // his idle animation. Without force the variant falls back to 0 or 1, so 4 becomes 0
            // and 5 becomes 1.
            if (i in 2..5) {
                val grandpa = lifePart.grandpaActor.script as ScriptGrandpaController
                if (!grandpa.isRunningScript()) {
                    if (force) {
                        grandpa.playIdleAnimation()
                    } else {
                        i %= 2
                    }
                }
            }
            val horse = Horse(spineActor, i)
            runSubScriptWithCallback(horse, scheduleListener)
        }
    }

    fun startRandomVisit(force: Boolean = false) {
        val variant = listOf(0, 1, 6).random()
        startVisit(variant, force)
    }

    fun startSeasonalVisit(force: Boolean) {
        // Winter gives variant 4 or 5, any other season 2 or 3.
        val seasons = if (landscapeView.context2.day.seasonId == "winter") {
            listOf(4, 5)
        } else {
            listOf(2, 3)
        }
        val variant = seasons.random()
        startVisit(variant, force)
    }

    fun scheduleVisit() {
        val timeout = TimeoutScript(random.nextInt(idleDelay).toLong())
        // Driving the timeout from the renderer's frame timer ties the wait to rendered frames.
        timeout.ticker = landscapeView.context.renderer.frameTimer
        runSubScriptWithCallback(timeout, restartListener)
    }

    override fun onStart() {
        if (random.nextFloat() <= 0.30f) {
            startVisit(7)
        } else {
            scheduleVisit()
        }
        super.onStart()
    }
}
