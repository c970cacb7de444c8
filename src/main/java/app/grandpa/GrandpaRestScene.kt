package app.grandpa

import app.spine.SpineActor

/**
 * Grandpa comes out for a breather: he walks to a resting spot, stands idle there for half a
 * minute or so and goes back in.
 */
class GrandpaRestScene(controller: AnimalActor, actor: SpineActor, startStep: Int = 0) :
    AbstractHomeScene("grandpa_rest", controller, actor, startStep) {
    private val restPoints = listOf(3, 18, 23)
    private var rested = false

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (!isPlacedDirectly(1)) addCmd(501)
        super.run()
    }

    override fun onIdle() {
        if (rested) {
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        rested = true
        walkToPoint(restPoints.random(getRandomizer()))
        addCmd(2, 20000 + getRandomizer().nextInt(20000))
    }
}
