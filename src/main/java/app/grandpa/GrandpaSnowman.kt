/*
 * Has the actor build a snowman next to route node 9. run first ends the scene when a
 * "snowman_spn" child exists and flag 2 is unset. Otherwise it queues positioning states, state
 * 2001 (which waits for the snowman skeleton to load), then state 2000 with args 0 to 3 and three
 * times with arg 4. Each state 2000 plays the actor's part animation and, for args below 4, shows
 * the snowman and plays its matching part. update2 runs the completion logic, which at arg 2 and
 * later marks the build done, passes the snowman to gameModel and stores the build time. done
 * decides whether finish disposes the snowman.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import app.mood.WeatherMood
import app.random.RandomUtils
import app.spine.SpineActor
import gl.particles.Vector2
import gl.particles.ActorTransform
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.spine.SpineObject

class GrandpaSnowman(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, index: Int): AbstractHomeScene("grandpa_snowman", controller, actor, index) {
    private var done = false
    /**
     * Playback rate for every SNOWMAN_ANIMATIONS entry.
     */
    private val speedFactor2 = 1f / getScaleFactor()
    private var snowman: SpineActor? = null

    init {
        turnMode = 1
    }

    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) Log2.i("===" + actor.name + ".setState(" + getStateName(state) + ", " +  arg + ")")
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }
        setStateValue(state)
        setStateArg(arg)

        when(state) {
            2000 -> {
                setVelocity(ActorTransform(0f))
                // stateArg indexes SNOWMAN_ANIMATIONS, so only args 0 to 4 are valid. Arg 4 skips
                // the snowman block below.
                playAnimation(0, Companion.SNOWMAN_ANIMATIONS[stateArg], false)
                if (stateArg < 4) {
                    snowman?.let {
                        it.isVisible = true
                        (it.spineObject)?.useCulling = false
                        // Only the first part copies the actor's scale, position and direction,
                        // with z offset by 1; later parts reuse that placement.
                        if (stateArg == 0) {
                            it.scale = actor.scale
                            it.worldX = actor.worldX
                            it.worldY = actor.worldY
                            it.worldZ = actor.worldZ + 1f
                            it.direction = actor.direction
                        }
                        it.spineObject?.let {
                            it.setAnimation(0, PART_ANIMATIONS[stateArg], false)
                        }
                    }
                }
            }
        }
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        return if (SNOWMAN_ANIMATIONS.contains(name)) speedFactor2
        else super.getSpeedScale(trackIndex, name)
    }

    override fun onPrepare() {
        super.onPrepare()
        if (snowman == null) {
            // Once loaded, the snowman starts its endless blink loop.
            snowman = loadSkeleton("snowman", "idle",  1f) {
                playJumpAnimation(it.spineObject)
            }
            snowman?.name = "snowman_spn"
        }
    }

    override fun finish() {
        super.finish()
        // A finished build leaves the snowman in place; an unfinished one is disposed.
        if (!done) snowman?.dispose()
    }

    override fun onIdle() {
        enqueue(5)
    }

    override fun run() {
        // Looks up a snowman already in the container, which replaces the reference onPrepare may
        // have set.
        snowman = container.getChildByNameOrNull("snowman_spn") as? SpineActor
        if (snowman != null && !hasFlag(2u)) {
            done = true
            finish()
            return
        }
        // Used exactly when flag 1 is set; otherwise it is passed as ints, and -124.99999
        // truncates to -124.
        val offset = Vector2(-124.99999f, 0f)
        enqueue(1001)
        enqueue(1002)
        if (hasFlag(1u)) {
            val pos = route.getNode(9).pos.plus(offset)
            actor.worldX = pos.getValues()[0]
            actor.worldZ = pos.getValues()[1]
            setDirectionValue(1)
        } else {
            enqueue(18)
            enqueue(501)
            if (mood.isLow() && !isAtHome()) {
                enqueue(1009)
            }
            enqueueWithArg(12, offset.getValues()[0].toInt())
            enqueueWithArg(13, offset.getValues()[1].toInt())
            enqueueWithArg(11, 9)
        }
        enqueue(2001)
        enqueueWithArg(2000, 0)
        enqueueWithArg(2000, 1)
        enqueueWithArg(2000, 2)
        enqueueWithArg(2000, 3)
        for (i in 0 until 3) enqueueWithArg(2000, 4)
        enqueueWithArg(14, 2)
        enqueue(18)
        enqueue(500)
        enqueue(5)
        super.run()
        spine.useCulling = false
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        val dtSeconds = dt / 1000f
        when (stateValue) {
            2000 -> {
                advanceTrack(0, dtSeconds) {
                    // Runs when the track-0 animation completes. Arg 2 also starts the head loop
                    // and turns the actor to direction 2. Every later arg repeats the done,
                    // hand-over and timestamp steps.
                    if (stateArg == 2) {
                        playHeadAnimation(getSnowman() ?: error("Required value was null."))
                        setDirectionValue(2)
                        updateFacing()
                    }
                    if (stateArg >= 2) {
                        done = true
                        gameModel.setSnowmanObject(getSnowman())
                        writeBuildTimestamp()
                    }
                }
            }
            2001 -> {
                val snowman = getSnowman()
                // Leaves 2001 through setState2(3) only once the skeleton is loaded.
                if (snowman != null && snowman.isLoaded()) setState2(3)
            }
        }
    }

    private fun getSnowman(): SpineObject? {
        return snowman?.spineObject
    }

    /**
     * Stores the current GMT moment as "snowman_build_timestamp" in the landscape's custom JSON,
     * rebuilt from a map, then applies the info.
     */
    private fun writeBuildTimestamp() {
        val now = landscapeView.context.moment.gmt
        val landscapeInfo = landscapeView.landscape.requireInfo()
        val customJson = JsonUtils.toMap(landscapeInfo.customJson)
        JsonUtils.putLong(customJson, "snowman_build_timestamp", now)
        landscapeInfo.customJson = JsonObject(customJson)
        landscapeInfo.apply()
    }

    companion object {
        private val SNOWMAN_ANIMATIONS = arrayOf("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")
        /**
         * Indices 0 to 3 pair with stateArg 0 to 3; 4 is the blink and 5 and 6 are the head turns.
         */
        private val PART_ANIMATIONS = arrayOf("part_1", "part_2", "part_3", "snow_appear", "eye/blink",  "head/to_left", "head/to_right")

        /**
         * Queues the blink on track 1 after a delay from RandomUtils.lerp(1.5, 4) and requeues
         * itself on completion, forever.
         */
        fun playJumpAnimation(snowmanObj: SpineObject) {
            snowmanObj.state.addAnimation(1, PART_ANIMATIONS[4],  false, RandomUtils.lerp(1.5f, 4f)).runOnComplete {
                playJumpAnimation(snowmanObj)
            }
        }

         /**
          * Alternates head turns on track 2: after "head/to_right" it queues "head/to_left",
          * otherwise "head/to_right", each after a delay from RandomUtils.lerp(4, 6).
          */
         fun playHeadAnimation(snowmanObj: SpineObject) {
            snowmanObj.state.addAnimation(
                2,
                    PART_ANIMATIONS[if (snowmanObj.state.getCurrent(2)?.getAnimationName() == PART_ANIMATIONS[6]) 5 else 6],
                false,
                RandomUtils.lerp(4f, 6f)
            ).runOnComplete {
                playHeadAnimation(snowmanObj)
            }
        }
    }

}
