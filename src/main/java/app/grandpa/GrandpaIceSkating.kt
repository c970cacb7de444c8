/*
 * Runs the grandpa ice-skating scene: state 2000 plays one figure from skateAnimations, chosen by
 * the state argument, and other states go to the base scene. run brings the actor to route node 18
 * and starts with figure 0. onIdle keeps queueing figures 2 to 5 until three minutes pass, then
 * plays the finish and leaves. Playback speed of every skate clip scales with the weather mood.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.mood.WeatherMood
import app.spine.SpineActor

class GrandpaIceSkating(
    controller: AnimalActor,
    actor: SpineActor,
    private val mood: WeatherMood,
    i: Int = 0
) : AbstractHomeScene("grandpa_ice_skating", controller, actor, i) {
    private fun computeSpeed2(): Float {
        // Interpolates from 1.0 to 1.2 by the mood scale and divides by the base speed; for
        // example, a scale of 0.5 gives 1.1 / baseSpeed().
        return (1.0f + this.mood.computeScale() * (1.2f - 1.0f)) / baseSpeed()
    }

    init {
        turnMode = 1
    }

    override fun setState2(i: Int, i2: Int) {
        if (DebugFlags.enabled && isLogEnabled) {
            Log2.i("===" + this.actor.name + ".setState(" + this.getStateName(i) + ", " + i2 + ")")
        }
        // Culling is switched on for every state and turned off only while a skate figure plays.
        this.spine.useCulling = true
        if (i < 2000) {
            super.setState2(i, i2)
            return
        }
        this.stateValue = i
        this.stateArg = i2
        if (i == 2000) {
            playAnimation(
                0,
                this.skateAnimations[this.stateArg],
                false
            )
            this.spine.useCulling = false
            this.direction = 1
            updateFacing()
        }
    }

    override fun getSpeedScale(i: Int, name: String): Float {
        return if (this.skateAnimations.contains(name)) computeSpeed2() else super.getSpeedScale(i, name)
    }

    override fun onIdle() {
        if (this.skatingStarted || elapsedSeconds() > 180.0f) {
            addCmd(2000, 1)
            addCmd(1, 2)
            addAction(18)
            addAction(500)
            addAction(5)
            return
        }
        // With an exclusive upper bound, indices 2 to 5 pick skating, skating2, toe_loop or
        // lastochka.
        addCmd(2000, random.nextInt(2, 6))
    }

    override fun run() {
        addAction(1001)
        addAction(1002)
        if (isFlagSet(1)) {
            val point = route.getNode(18).pos
            this.actor.worldX = point.toArray()[0]
            this.actor.worldZ = point.toArray()[1]
        } else {
            addAction(18)
            addAction(501)
            addCmd(1, 3)
            addCmd(1, 18)
        }
        addCmd(2000, 0)
        super.run()
    }

    override fun update2(j: Long) {
        super.update2(j)
        val fM = j * 0.001f
        if (this.state2 == 2000) {
            updateTrack(0, fM)
        }
    }

    companion object {
    }

    private var skatingStarted = false
    private val skateAnimations =
        arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")
}
