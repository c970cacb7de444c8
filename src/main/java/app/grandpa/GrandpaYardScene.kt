package app.grandpa

import app.mood.WeatherMood
import app.spine.SpineActor

/**
 * Grandpa potters about the yard: he visits the yard points in turn, stands a while at each and
 * goes back in when all are done.
 */
class GrandpaYardScene(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, startStep: Int = 0) :
    AbstractHomeScene("grandpa_yard", controller, actor, startStep) {
    private val yardPoints = ArrayDeque(listOf(3, 2, 9, 12))

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (!isPlacedDirectly(1)) addCmd(501)
        super.run()
    }

    override fun onIdle() {
        val next = yardPoints.removeFirstOrNull()
        if (next == null) {
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        walkToPoint(next)
        // Grandpa lingers longer at the peak of his mood.
        addCmd(2, if (mood.isPeak()) 5000 else 2500)
    }
}
