/*
 * Scripted test scene. run points the head at the container child named ball and queues a fixed
 * list of commands. onIdle adds nothing, so nothing more is queued once that list is used up.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.landscape4.AvatarHandController
import app.mood.WeatherMood
import app.spine.SpineActor
import rs.lib.mp.gl.actor.Actor

class GrandpaTestbed private constructor(controller: AnimalActor, actor: SpineActor, mood: WeatherMood, pane: Int) : AbstractHomeScene("grandpa_testbed", controller, actor, 0) {
    private var phase = 1

    companion object {
    }

    init {
        super.type = 1
        setTypeTwo(true)
    }

    override fun setState2(index: Int, value: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(index) + ", " + value + ")")
        super.setState2(index, value)
    }

    override fun getNextSceneInRandomRnd(): Int {
        // Always answers 2, with no randomness.
        return 2
    }

    override fun onIdle() {
    }

    override fun run() {
        addCmd(1001)
        addCmd(1002)

        /*
         * Ball test
         * */
        val b = gameModel.container.getChildByNameOrNull("ball") as Actor
        setHeadVariation(AvatarHandController.HeadVariation.TARGET, b)
        addCmd(18)
        addCmd(501)
        addCmd(14, 8)
        addCmd(14, 5)
        addCmd(14, 41)
        addCmd(14, 43)
        addCmd(18)
        addCmd(500)

        super.run()
    }
}
