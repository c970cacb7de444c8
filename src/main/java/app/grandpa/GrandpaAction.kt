/*
 * Adds one state of its own to the home scene's state machine. run() queues STATE_FIST among the
 * base commands, setState2 starts its clip and update2 advances that clip while the scene is in
 * that state.
 */
package app.grandpa

import app.spine.SpineActor

/**
 * The angry grandpa: he storms out, shakes his fist at the world and goes back in.
 */
class GrandpaAction(controller: AnimalActor, actor: SpineActor, startStep: Int = 0) :
    AbstractHomeScene("grandpa_action", controller, actor, startStep) {

    override fun setState2(state: Int, arg: Int) {
        // Every id below 2000 goes to the base scene, so any new state of this scene needs an id
        // at or above STATE_FIST.
        if (state < STATE_FIST) {
            super.setState2(state, arg)
            return
        }
        setStateValue(state)
        setStateArg(arg)
        if (state == STATE_FIST) playAnimation(0, "mini_scene/shake_ones_fist", false)
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // The factor 0.001 turns dt into seconds, so a dt of 16 advances track 0 by 0.016.
        if (state2 == STATE_FIST) simpleStateUpdate(0, dt * 0.001f)
    }

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(501)
        addCmd(502, 0)
        addCmd(STATE_FIST, 0)
        addCmd(500, 0)
        addCmd(5, 0)
        super.run()
    }

    override fun getStateName(state: Int): String {
        return if (state == STATE_FIST) "SHAKE_FIST" else super.getStateName(state)
    }

    companion object {
        const val STATE_FIST = 2000
    }
}
