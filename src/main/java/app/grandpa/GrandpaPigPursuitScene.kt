package app.grandpa

import app.spine.SpineActor

/**
 * The pig has got out: grandpa runs after it from point to point around the yard until he
 * catches up with it (after a few dashes), then walks it back home.
 */
class GrandpaPigPursuitScene(controller: AnimalActor, actor: SpineActor) :
    AbstractHomeScene("grandpa_pig_pursuit", controller, actor, 0) {
    private val chasePoints = listOf(1, 3, 5, 9, 18, 23)
    private var dashes = 0

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(501)
        addCmd(STATE_RUN_MODE, 1)
        dashes = 3 + getRandomizer().nextInt(3)
        super.run()
    }

    override fun onIdle() {
        if (dashes <= 0) {
            addCmd(STATE_RUN_MODE, 0)
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        dashes--
        while (walkToPoint(chasePoints.random(getRandomizer())) == 0) {
            // the pig has slipped away to another point
        }
        // A short stop to catch his breath between dashes.
        addCmd(4, 800)
    }
}
