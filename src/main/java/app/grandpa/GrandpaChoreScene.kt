package app.grandpa

import app.spine.SpineActor

/**
 * Grandpa does his rounds of small chores: the well, the woodpile and the shed, a short stop at
 * each, then home.
 */
class GrandpaChoreScene(controller: AnimalActor, actor: SpineActor, startStep: Int = 0) :
    AbstractHomeScene("grandpa_chore", controller, actor, startStep) {
    private val chorePoints = ArrayDeque(listOf(12, 14, 20))

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (!isPlacedDirectly(1)) addCmd(501)
        super.run()
    }

    override fun onIdle() {
        val next = chorePoints.removeFirstOrNull()
        if (next == null) {
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        walkToPoint(next)
        addCmd(2, 3000 + getRandomizer().nextInt(3000))
    }
}
