/*
 * Plays one looping animation, given at construction, as a home scene. run queues states 1001 and
 * 1002, then custom state 2000, which setState2 handles here by looping that animation on track 0;
 * lower state numbers go to the superclass. For the "sleigh/idle" animation it also sets a
 * random-forward head variation and stretches head animation delays.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.landscape4.AvatarHandController
import app.mood.MoodAnimations
import app.random.RandomUtils
import app.spine.SpineActor

class GrandpaSingleAnimation(controller: AnimalActor, actor: SpineActor, private val animation: String, index: Int): AbstractHomeScene("grandpa_single_animation", controller, actor, index) {
    private val idleAnimations = arrayOf("sleigh/idle")

    init {
        turnMode = 1
    }

    /**
     * Custom states are stored through setStateValue and setStateArg before acting, so stateValue
     * and stateArg match the active state.
     */
    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(state) + ", " +  arg + ")")
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }
        setStateValue(state)
        setStateArg(arg)

        when(state) {
            2000 -> {
                playAnimation(0, animation, true)
            }
        }
    }

    /**
     * Left empty, so idling adds no step of its own.
     */
    override fun onIdle() {
    }

    override fun run() {
        enqueue(1001)
        enqueue(1002)
        enqueue(2000)
        if (animation == idleAnimations[0]) {
            setHeadVariation(AvatarHandController.HeadVariation.RANDOM_FORWARD)
        }
        super.run()
    }

    /**
     * For "sleigh/idle", head animations matching headAnimations[1] or "head" wait
     * RandomUtils.lerp(7, 14) and others wait 1; any other animation uses the superclass delay.
     */
    override fun headDelay(headAnim: String): Float {
        return if (animation == idleAnimations[0]) {
            if (headAnim == MoodAnimations.headAnimations[1] || headAnim == "head") {
                RandomUtils.lerp(7f, 14f)
            } else {
                1f
            }
        }
        else super.headDelay(headAnim)
    }

    override fun getStateName(state: Int): String {
        return if (state == 2000) "RUN_ANIM" else super.getStateName(state)
    }

    companion object

}
