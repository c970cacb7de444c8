package app.grandpa

import app.mood.WeatherMood
import app.spine.SpineActor

/**
 * Grandpa mows the lawn: he walks the lawn's strip back and forth a few times, slower in the
 * heat, then takes the mower home.
 */
class GrandpaMowerScene(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, startStep: Int = 0) :
    AbstractHomeScene("grandpa_mow", controller, actor, startStep) {
    private val lawnEnds = intArrayOf(1, 5)
    private var passes = 0

    init {
        speedMultiplier = if (mood.isHot()) 0.6f else 0.8f
    }

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (!isPlacedDirectly(1)) addCmd(501)
        passes = 4 + getRandomizer().nextInt(3)
        super.run()
    }

    override fun onIdle() {
        if (passes <= 0) {
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        // Each pass ends at the other end of the strip.
        walkToPoint(lawnEnds[passes % 2])
        passes--
    }
}
