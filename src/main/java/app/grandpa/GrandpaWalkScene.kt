package app.grandpa

import app.mood.WeatherMood
import app.spine.SpineActor

/**
 * Grandpa steps out of the house, strolls along a few random route points and goes back in. The
 * warmer it is, the slower he walks; after two minutes he heads home.
 */
class GrandpaWalkScene(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, startStep: Int = 0) :
    AbstractHomeScene("grandpa_walk", controller, actor, startStep) {
    private val points = listOf(1, 3, 5, 8, 9, 18, 23)
    private var legs = 0

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (isPlacedDirectly(1)) {
            val pos = getPoints().getNode(points.random(getRandomizer())).pos
            actor.worldX = pos.values[0]
            actor.worldZ = pos.values[1]
        } else {
            addCmd(501)
        }
        legs = 3 + getRandomizer().nextInt(3)
        super.run()
    }

    override fun onIdle() {
        if (legs <= 0 || getStateDuration() > 120f) {
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        legs--
        while (walkToPoint(points.random(getRandomizer())) == 0) {
            // another point when grandpa already stands at this one
        }
        // A short look around at each stop, longer when it is hot.
        addCmd(2, if (mood.isHot()) 4000 else 1500)
    }
}
