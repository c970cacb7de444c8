package app.grandpa

import app.spine.SpineActor

/**
 * Grandpa goes mushrooming: he walks to the edge of the wood, searches a few spots there, bending
 * down at each for a moment, and comes home. Rain sends him home early.
 */
class GrandpaMushroomScene(controller: AnimalActor, actor: SpineActor, startStep: Int = 0) :
    AbstractHomeScene("grandpa_mushrooms", controller, actor, startStep) {
    private val spots = listOf(0, 1, 5, 23, 24)
    private var searches = 0

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (!isPlacedDirectly(1)) addCmd(501)
        searches = 3 + getRandomizer().nextInt(3)
        super.run()
    }

    override fun onIdle() {
        if (searches <= 0 || landscapeView.context.weatherModel.sky.precipitation.isPrecipitation()) {
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        searches--
        while (walkToPoint(spots.random(getRandomizer())) == 0) {
            // already at this spot: search another
        }
        addCmd(2, 2000 + getRandomizer().nextInt(2000))
    }
}
