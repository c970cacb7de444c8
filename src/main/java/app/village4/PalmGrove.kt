/*
 * Animates nine palms. On attach it wraps palm1_mc through palm9_mc in PalmItems and subscribes to
 * the wind model. Each wind change then pushes a force into every palm's GrassItem and hands the
 * context wind speed to its PalmSwayer. Visibility changes start or stop all these animations
 * together. Detach unsubscribes, disposes the palms and empties the array.
 */
package app.village4

import app.animation4.GrassItem
import landscape.LandscapeDelta
import landscape.LandscapeContext
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage
import wind.DynamicWindModel
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.random.Random

class PalmGrove : LandscapePart(){
    /**
     * The wind model's changed event is the only source of sway ticks; it is bound to the context
     * on attach and unbound on detach.
     */
    private val windState = DynamicWindModel()

    private var palms: Array<PalmItem> = emptyArray()

    /**
     * The listener is kept as a field so the same instance can be removed in onDetach.
     */
    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTick()
        }
    }

    private fun onTick() {
        updatePalms()
    }

    private fun updatePalmLights() {
        // Fills the stage's shared scratch vector with the color transform for depth 200, then
        // applies that one vector to each of the nine palms.
        val c = PixiStage.current().scratchVectorA
        context.findColorTransform(c, 200f)
        val n = 9
        for (i in 1..n) {
            val palm = container.getChildByName("palm$i" + "_mc")
            DisplayUtil.setColorTransform3(palm, c)
        }
    }

    /**
     * Bends the wind value with a 1.2 power and a random factor between 1.5 and 1.7, then restores
     * its sign. For example, n = -0.5 gives 0.5^1.2 ≈ 0.435, so the force is between about -0.65
     * and -0.74. A NaN wind value leaves the force unchanged.
     */
    private fun applySway(grass: GrassItem) {
        val n = windState.getValue()
        if (n.isNaN()) return
        val intensity = ((1.5f + 0.2f * Random.nextFloat()) * n.absoluteValue.toDouble().pow(1.2)).toFloat()
        grass.setForce(if (n < 0f) -intensity else intensity)
    }


    private fun updatePalms() {
        for (palm in palms) {
            applySway(palm.motion)
            palm.sway.setWind(context.windSpeed)
        }
    }

    override fun onDispose() {
        windState.dispose()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updatePalmLights()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        for (palm in palms) {
            palm.motion.setPlay(visible)
            palm.sway.setRunning(visible)
        }
        windState.setRunning(visible)
    }

    override fun onAttachSetup() {
        windState.setContext(context)
        windState.changed.add(tickListener)
        // The model only runs if the part is already playing; after that, onVisibleChanged
        // switches it.
        windState.setRunning(isPlaying())
        val list = ArrayList<PalmItem>()
        val n = 9
        for (i in 1..n) {
            // Each of the nine palm children must exist as a container; a missing one makes the
            // non-null cast throw.
            val palmObject = container.getChildByNameOrNull("palm$i" + "_mc") as DisplayObjectContainer
            val palm = PalmItem(palmObject)
            palm.sway.setRunning(isPlaying())
            list.add(palm)
        }
        palms = list.toTypedArray()
        updatePalmLights()
    }

    override fun onDetach() {
        windState.setContext(null)
        windState.changed.remove(tickListener)
        for (palm in palms) {
            // Despite its name, update disposes each palm's GrassItem and swayer.
            palm.update()
        }
        palms = emptyArray()
    }


    companion object {
    }

}
