/*
 * Places the cat at route node 23, facing direction 2 and stopped, queues three commands, and does
 * nothing further when idle.
 */
package road

import app.spine.SpineActor

class CatSitActor(actor: SpineActor) : BaseActor(actor) {

    override fun run() {
        val pos = route.getNode(23).pos
        actor.worldX = pos.components[0]
        actor.worldZ = pos.components[1]
        setDirectionValue(2)

        stopMoving()

        addCmd(1, 1)
        addCmd(1, 3)
        addCmd(1, 18)

        super.run()
    }

    override fun onIdle() {
    }

    init {
        isLogEnabled = true
    }
}
