/*
 * Moves the actor on skis across the landscape along a nav-graph route. run places it at the left
 * or right screen edge, queues travel toward the far end, starts an endless chain of randomly
 * picked ski animations and subscribes to "beware_road" and "disappear". computeSpeed gives
 * forward speed only inside the push windows of the current animation. getBaseTurnSpeed steers the
 * anchor point toward the route. The bewareRoad flag is set by one event and cleared by the other;
 * while it is set, "ski/walk" moves at half speed and its steering target shifts by 20 along z.
 * finish unsubscribes from the event bus.
 */
package app.grandpa

import app.core.Log2
import app.core.DirectionUtils
import app.events.EventBus
import app.mood.WeatherMood
import app.spine.SpineActor
import gl.particles.Vector2

class GrandpaSki(controller: AnimalActor, actor: SpineActor, mood: WeatherMood, index: Int = 0): AbstractHomeScene("grandpa_ski", controller, actor, index), EventBus.EventListener {
    /**
     * Base factor for playback rate and push speed: (0.75 + 0.25 * mood.computeScale()) /
     * getScaleFactor().
     */
    private val speed: Float
    private val animations: Array<String>
    private var animationIndex = 0
    private var bewareRoad = false

    init {
        // Example: computeScale 1 and scale factor 1 give 1.0, and computeScale 0 gives 0.75.
        speed = (0.75f + mood.computeScale() * 0.25f) / getScaleFactor()
        animations = arrayOf("ski/push2", "ski/walk2", "ski/walk")
        turnMode = 1
        speedMultiplier = 0.5f
        // Limited to nodes 24, 5, 1, 21 and 22; onIdle later switches to the full nav graph.
        route = gameModel.navGraph.subgraph(listOf(24, 5, 1, 21, 22))
    }

    /**
     * x is a screen coordinate, and its side is judged against half the view width. With a width
     * of 1000, x = 1000 gives the right side and x = 0 the left. Each of the five passes snaps
     * worldZ to the nearest route point from the current position, then sets the screen X. The
     * actor is then pushed 45 further out, given the matching direction, and queued with arg -50
     * or 50 for state 12 and with the opposite end node for state 15.
     */
    private fun moveAlongRoad (x: Float) {
        val loc = Vector2(x, 0f)
        val isRightSide = x > (landscapeView.viewWidth() * 0.5f)
        for (i in 0..4) {
            val pos = route.nearestPointOnGraph(Vector2(actor.worldX, actor.worldZ))
            actor.worldZ = pos.getValues()[1]
            actor.setScreenX(container.globalToLocal(loc).getValues()[0])
        }
        if (isRightSide) {
            actor.worldX += 45f
            setDirectionValue(1)
            enqueueWithArg(12, -50)
            enqueueWithArg(15, route.findLeftmostNodeId())
        } else {
            actor.worldX -= 45f
            setDirectionValue(2)
            enqueueWithArg(12, 50)
            enqueueWithArg(15, route.findRightmostNodeId())
        }
        updateFacing()
        updateScale()
    }

    /**
     * Horizontal velocity is the sign from DirectionUtils.sign(direction) times 0.4 times 12, 8 or
     * 5, by animationIndex. Example: sign 1 with "ski/push2" gives 4.8. The z velocity is zeroed.
     */
    private fun updateScale() {
        val scale = DirectionUtils.sign(direction) * 0.8f * 0.5f
        velocity.values[2] = 0f
        velocity.values[0] = scale * (when (animationIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        })
    }

    private fun playRandomAnimation() {
        animationIndex = random.nextInt(animations.size)
        // Plays the chosen animation a number of times taken from random.nextInt(2, 5).
        playAnimationRepeated(animationIndex, random.nextInt(2, 5))
    }

    /**
     * All plays go on track 0. Only the final entry gets a completion callback, which picks the
     * next random animation while isRunning, so the chain runs until the scene stops. With count 1
     * the loop is empty.
     */
    private fun playAnimationRepeated(index: Int, count: Int) {
        val animation = animations[index]
        animationIndex = index
        for (i in 0 until count - 1) {
            playAnimation(0, animation, false, i > 0)
        }
        val entry = playAnimation(0, animation, false, true)
        entry?.runOnComplete {
            if (isRunning) playRandomAnimation()
        }
    }

    /**
     * Always accepts the turn, making the actor fully opaque and moving the anchor that
     * getBaseTurnSpeed reads to the current world position.
     */
    override fun tryStartTurn(direction: Int): Boolean {
        spine.alpha = 1f
        setAnchorPoint(Vector2(actor.worldX, actor.worldZ))
        return true
    }

    /**
     * Every ski animation runs at the speed factor.
     */
    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        return if (animations.contains(name)) speed
        else super.getSpeedScale(trackIndex, name)
    }

    override fun finish() {
        super.finish()
        eventBus.unsubscribe(this)
    }

    /**
     * Returns to whichever edge is nearer by worldX sign (positive goes right), then queues state
     * 5.
     */
    override fun onIdle() {
        route = gameModel.navGraph
        if (actor.worldX > 0f) moveAlongRoad((landscapeView.viewWidth()) )
        else moveAlongRoad(0f)
        enqueue(5)
    }

    override fun run() {
        enqueue(1001)
        enqueue(1002)
        val pos = random.nextInt(2)
        when (pos) {
            0 -> moveAlongRoad(0f)
            1 -> moveAlongRoad((landscapeView.viewWidth()) )
        }
        super.run()
        // updateScale must follow playRandomAnimation because it reads the animationIndex just
        // chosen.
        playRandomAnimation()
        updateScale()
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("disappear", this)
    }

    /**
     * Returns 0 when track 0 is empty. Example: "ski/walk2" at trackTime 0.2 s falls in
     * 4/30..14/30 and gives 8 * speed, while at 0.6 s it gives 0.
     */
    override fun computeSpeed(): Float {
        val state = spine.state
        val track = state.getCurrent(0) ?: return 0f
        val animationName = track.getAnimationName()
        val trackTime = track.getTrackTime()
        var speed = 0f
        // pushing phases of each animation, given in frames at 30 fps
        when (animationName) {
            animations[0] -> {
                if (trackTime in 4f / 30f..13f / 30f
                    || trackTime in 48f / 30f..60f / 30f) speed = 12f * this.speed
            }
            animations[1] -> {
                if (trackTime in 4f / 30f..14f / 30f
                    || trackTime in 33f / 30f..44f / 30f) speed = 8f * this.speed
            }
            animations[2] -> {
                if (trackTime in 10f / 30f..21f / 30f
                    || trackTime in 32f / 30f..46f / 30f) speed = if (bewareRoad) 5f * this.speed * 0.5f else 5f * this.speed
            }
            else -> {
                speed = super.computeSpeed()
            }
        }
        return speed
    }

    /**
     * The sender of "disappear" must not be null, or error throws.
     */
    override fun onEvent(event: Any) {
        event as EventBus.Event
        if (isLogEnabled) Log2.i("===" + actor.name + ".onEvent(" + event.getType() + ")")
        when (event.getType()) {
            "beware_road" -> {
                bewareRoad = true
                val idleTrack = trackEntries[0]
                // Drops the listener of the current track-0 entry before four "ski/walk" plays are
                // queued; the last of these resumes the random chain.
                idleTrack?.removeListener()
                playAnimationRepeated(2, 4)
            }
            "disappear" -> {
                if ((event.getSender() ?: error("Required value was null.")).actor.name == "tractor") bewareRoad = false
            }
        }
    }

    /**
     * Only "ski/walk" steers here, with gain -0.1 on the z gap between anchor and nearest route
     * point. Example: anchor z 130 and route z 100 give -3, or -1 with bewareRoad's 20 offset.
     * Without the flag, push windows add -speed or +speed on top.
     */
    override fun getBaseTurnSpeed(): Float {
        val state = spine.state
        val track = state.getCurrent(0) ?: return 0f
        val animationName = track.getAnimationName()
        val trackTime = track.getTrackTime()
        var speed = 0f
        when (animationName) {
            animations[2] -> {
                val targetPoint = route.nearestPointOnGraph(getAnchorPoint())
                if (bewareRoad) {
                    speed = -0.1f * (getAnchorPoint().getValues()[1] - targetPoint.getValues()[1] - 20f)
                } else {
                    speed = -0.1f * (getAnchorPoint().getValues()[1] - targetPoint.getValues()[1])
                    if (trackTime in 10f / 30f..21f / 30f) {
                        speed -= this.speed
                    } else if (trackTime in 32f / 30f..43f / 30f) {
                        speed += this.speed
                    }
                }
            }
            else -> {
                speed = super.getBaseTurnSpeed()
            }
        }
        return speed
    }

    companion object

}
