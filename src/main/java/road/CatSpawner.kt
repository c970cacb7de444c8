/*
 * Drives repeated cat visits. onStart waits on a TimeoutScript of 25000 to 34999 on the landscape
 * ticker, then loads the shared spine actor, adds it to the life container and runs a RoadActor
 * with index 0 or 1. When a visit script finishes, rescheduleListener starts the next wait, so
 * visits loop until the spawner is disposed or uninitialised. spawnCat runs a CatSitActor right
 * away and joins the same loop.
 */
package road

import app.core.Clock
import app.landscape4.WinterLandscape
import app.script.MotionTween
import app.script.TimeoutScript
import app.spine.SpineActor
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor2dScript

class CatSpawner(spineActor: SpineActor) : Actor2dScript(spineActor) {
    private val actor5 = spineActor
    private val landscapeView = spineActor.landscapeView
    private val villageLandscape = (landscapeView.landscape as WinterLandscape).life
    private val container = villageLandscape.container
    /**
     * Seeded from the clock on first use.
     */
    private val randomLazy = lazy { Random(Clock.currentTimeMs()) }
    private val random: Random
        get() {
            return randomLazy.value
        }
    private val spawnListener = MotionTween.MotionListener { s: MotionTween -> spawnRandomCat() }
    private val rescheduleListener = MotionTween.MotionListener { s: MotionTween -> scheduleNextVisit() }

    private fun scheduleNextVisit() {
        if (disposed || !initialized) return
        val catTimeout = TimeoutScript(random.nextLong(25000L, 35000L))
        catTimeout.ticker = landscapeView.context.ticker
        runSubScriptWithCallback(catTimeout, spawnListener)
    }

    private fun spawnRandomCat() {
        if (disposed || !initialized) return
        actor5.loadAsync { _, _ ->
            container.addChild(actor5)
            // Picks index 0 or 1.
            val index = random.nextInt(2)
            val r = RoadActor(actor5, index)
            runSubScriptWithCallback(r, rescheduleListener)
        }
    }

    fun spawnCat() {
        actor5.loadAsync { _, _ ->
            container.addChild(actor5)
            val cc = CatSitActor(actor5)
            runSubScriptWithCallback(cc, rescheduleListener)
        }
    }

    override fun onStart() {
        scheduleNextVisit()
        super.onStart()
    }
}
