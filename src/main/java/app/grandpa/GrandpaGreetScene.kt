package app.grandpa

import app.spine.SpineActor

/**
 * Grandpa comes out of the door, turns to the viewer, stands a moment to greet and goes back in.
 */
class GrandpaGreetScene(controller: AnimalActor, actor: SpineActor) :
    AbstractHomeScene("grandpa_greet", controller, actor, 0) {

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(501)
        addCmd(502, 0)
        addCmd(2, 3000)
        addCmd(500, 0)
        addCmd(5, 0)
        super.run()
    }
}
