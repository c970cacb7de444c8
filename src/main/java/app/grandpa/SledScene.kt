/*
 * Runs the scene where grandpa pulls the pig on a sled across the screen. The route is cut down to
 * a fixed chain of nodes, and the actor enters just beyond the left or right screen edge and heads
 * for the far end node with the sled attached. The pig actor is loaded and shown with its own
 * idle, wave and looping idle clips, and the sled attachment is removed on finish. Walking always
 * uses the single "sled/walk" clip, whose speed grows with the weather mood scale.
 */
package app.grandpa

import color.ColorTransform
import gl.particles.Vector2
import app.mood.WeatherMood
import rs.lib.mp.spine.SpineObject
import app.spine.SpineActor

class SledScene(
    controller: AnimalActor,
    actor: SpineActor,
    private val mood: WeatherMood,
    control: Int = 0
) : AbstractHomeScene("grandpa_pig_sledding", controller, actor, control) {
    private val walkAnims = arrayOf(
        "sled/walk"
    )
    /**
     * End nodes of the subgraph: a left entry targets 22 and a right entry targets 24.
     */
    private val choices = arrayOf(24, 22)

    /**
     * Pig actor's spine, which plays the pig's own clips.
     */
    private fun getSpine2(): SpineObject = gameModel.pigActor.spineObject

    private fun getSpeedScale(): Float {
        // A mood scale of 1 gives 1.25 / speedBase, and a scale of 0 gives 1 / speedBase.
        val weatherScale = 0.25f * mood.computeScale() + 1f
        return weatherScale / speedBase
    }

    init {
        turnMode = 1
        // Limits walking to the chain 24, 5, 0, 23, 1, 21, 22.
        route = gameModel.navGraph.subgraph(
            listOf(
                choices[0],
                5,
                0,
                23,
                1,
                21,
                choices[1]
            )
        )
    }

    override fun getWalkAnimation(speed: Float, isInstant: Boolean): String {
        return walkAnims[0]
    }

    override fun getSpeedScale(direction: Int, name: String): Float {
        if (walkAnims.contains(name)) {
            return getSpeedScale()
        }
        return super.getSpeedScale(direction, name)
    }

    override fun onPrepare() {
        super.onPrepare()

        val sledActor = gameModel.pigActor
        sledActor.loadAsync { _, _ ->
            if (gameModel.disposed) return@loadAsync
            gameModel.container.addChild(sledActor)
            gameModel.pigActor.isVisible = true
            getSpine2().isPlaying = true
            // Three idle plays on track 0, the first with the last flag false and the rest true,
            // then a wave and a looping idle, both with it true.
            for (i in 0 until 3) {
                getSpine2().setAnimation(0, "sled/idle", false, i > 0)
            }
            getSpine2().setAnimation(0, "sled/wave", false, true)
            getSpine2().setAnimation(0, "sled/idle", true, true)
        }
    }

    override fun finish() {
        super.finish()

        removeAttachment("pig", "sled")
    }

    override fun onIdle() {
        applyState(5)
    }

    override fun run() {
        applyState(1001)
        applyState(1002)

        when (val startType = random.nextInt(2)) {
            0 -> {
                // enter from the left edge of the screen
                val vector2 = Vector2(0f, 0f)
                // Five passes alternate between snapping z to the route at the current x and
                // setting screen x to the left edge (global 0) in container coordinates, so each
                // step uses the other's latest result.
                var pass = 0
                while (pass < 5) {
                    actor.worldZ = route.nearestPointOnGraph(Vector2(actor.worldX, actor.worldZ)).getValues()[1]
                    actor.setScreenX(container.globalToLocal(vector2).getValues()[0])

                    pass++
                }
                // Then steps 35 units further out, past the screen edge.
                actor.worldX = actor.worldX - 35f
                direction = 2
                // The left start pairs direction 2 and command 12 with 100 with node 22; the right
                // start mirrors this with direction 1, -100 and node 24.
                this.addCmd(12, 100)
                this.addCmd(15, choices.last())
            }
            1 -> {
                // enter from the right edge of the screen
                val camToRight = Vector2(landscapeView.viewWidth(), 0f)
                var i = 0
                while (i < 5) {
                    actor.worldZ = route.nearestPointOnGraph(Vector2(actor.worldX, actor.worldZ)).getValues()[1]
                    actor.setScreenX(container.globalToLocal(camToRight).getValues()[0])

                    i++
                }
                actor.worldX = actor.worldX + 35f
                direction = 1
                this.addCmd(12, -100)
                this.addCmd(15, choices.first())
            }
            else -> throw Exception("Unknown start type: $startType")
        }

        // set attachment
        this.attachItemToSlot("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        // Slot "wite" is set to brightness 1.0.
        spine.setSlotColorTransform("wite", ColorTransform.brightness(1.0f))
        super.run()
        // Culling is turned off only after the base run.
        spine.useCulling = false
    }

    override fun computeSpeed(): Float {
        val entry = spine.state.getCurrent(0)
        // Without a current entry on track 0 the speed is 0.
        val trackAnim = entry?.getAnimationName() ?: return 0f

        return if (trackAnim == walkAnims[0]) {
            // Sled walking uses walkSpeed scaled by mood instead of the base speed.
            walkSpeed * getSpeedScale()
        } else {
            super.computeSpeed()
        }
    }
}
