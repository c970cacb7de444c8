/*
 * Walk scene around the house. onPrepare starts the umbrella, and run puts the actor straight at
 * point 2 and queues its startup commands. Each onIdle call queues the same ten command-1 entries
 * in a fixed order.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.spine.SpineActor

class GrandpaWalkAroundHouse(controller: AnimalActor, actor: SpineActor) : AbstractHomeScene("grandpa_walk_around_house", controller, actor, 0) {
    override fun setState2(index: Int, value: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(index) + ", " + value + ")")
        super.setState2(index, value)
    }

    override fun onPrepare() {
        super.onPrepare()
        startUmbrella()
    }

    override fun onIdle() {
        // Nothing shuffles these arguments, so every idle pass repeats exactly the same sequence.
        addCmd(1, 9)
        addCmd(1, 12)
        addCmd(1, 14)
        addCmd(1, 15)
        addCmd(1, 10)
        addCmd(1, 11)
        addCmd(1, 13)
        addCmd(1, 20)
        addCmd(1, 3)
        addCmd(1, 2)
    }

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(502, 0)
        addCmd(1010, 0)
        val pos = getPoints().getPoint(2).getPosition()
        // Placement happens right away, before super.run, and is not queued.
        actor.worldX = pos.values[0]
        actor.worldZ = pos.values[1]
        super.run()
    }

    companion object {

    }

    init {
        super.type = 1
    }
}
