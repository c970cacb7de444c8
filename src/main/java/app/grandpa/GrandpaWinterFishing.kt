/*
 * Runs grandpa's ice fishing scene: he walks in, drills a hole, waits and lands a random fish or a
 * piece of junk, then packs up. run() queues the opening steps and onIdle adds more rounds until
 * the scene passes 180 seconds, after which it queues the finish and the exit. setState2 shows the
 * catch through attachments, while update2 makes the golden fish glow and tints the ground around
 * it. A bucket actor is built in onPrepare and moves between the hand and the scene.
 */
package app.grandpa

import color.ColorTransform
import color.ColorUtil
import gl.particles.Color4
import gl.particles.Vector2
import app.core.DebugFlags
import app.core.Log2
import math.MathUtils
import app.spine.SpineActor

/**
 * Grandpa's ice fishing scene.
 */
class GrandpaWinterFishing(controller: AnimalActor, actor: SpineActor, magic: Int): AbstractHomeScene("grandpa_winter_fishing", controller, actor, magic) {
    /**
     * Indexed by the argument of command 2000: 0 start, 1 drill, 2 start_2, 3 finish, 4 idle, 5
     * success, 6 fail.
     */
    private val animationNames = arrayOf("winter_fishing/start", "winter_fishing/drill_hole",
        "winter_fishing/start_2", "winter_fishing/finish", "winter_fishing/idle", "winter_fishing/success", "winter_fishing/fail")
    private var clipTimeScale = 1f / timeDivisor
    /**
     * The fish chosen by the latest success, which update2 checks for the golden one.
     */
    private var lastFish = ""


    init {
        turnMode = 1
    }


    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) Log2.info("===" + this.actor.name + ".setState(" + getStateName(state) + ", " + arg + ")");
        // Every state change first empties the catch attachments, so a fish, junk or glare never
        // carries over into the next clip.
        this.spine.setAttachment("garbage", "")
        spine.setAttachment("fish", "")
        spine.setAttachment("fx_0003_glare_3", "")
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }
        setStateValue(state)
        setStateArg(arg)
        if (state == 2000) {
            playAnimation(0, animationNames.get(stateArg), false)

            when(stateArg) {
                5 -> {
                    // Picks uniformly from fishItems; only the last entry, "gold_fish", also gets
                    // the glare attachment.
                    val name = fishItems.random()
                    lastFish = name
                    spine.setAttachment("fish", name)
                    // the last fish in the list is the golden one and gets a glare
                    if (name == fishItems.last()) {
                        spine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
                6 -> {
                    spine.setAttachment("garbage", junkItems.random())
                }
                0 -> {
                    // The starting clip removes the bucket item that run() attached to the hand.
                    removeItem("bucket")
                }
            }
        }
    }

    override fun getSpeedScale(state: Int, name: String): Float {
        if (animationNames.contains(name)) {
            return clipTimeScale
        }
        return super.getSpeedScale(state, name)
    }

    override fun onPrepare() {
        super.onPrepare()

        // prepare bucket picutre
        val bucket = SpineActor(landscapeView)
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.assetName = "grandpa"
        bucket.atlasName = "grandpa"
        bucket.textureNames = arrayOf("bucket.skel")
        bucket.animationName = "animation"
        bucket.scale = 1f
        bucket.loadAsync { _, _ ->
            if (gameModel.disposed) return@loadAsync
            gameModel.container.addChild(bucket)
        }
    }

    override fun onIdle() {
        // After 180 seconds the scene stops adding rounds and queues the finish clip and the exit
        // steps.
        if (sceneTime > 180f) {
            addCmd(2000, 3)
            addCmd(14, 2)
            enqueue(18)
            enqueue(500)
            enqueue(5)
        }
        else {
            // nextInt(1, 3) with an inclusive loop gives 2 or 3 idle clips, then a fail at a 1 in
            // 3 chance or else a success.
            val count = random.nextInt(1, 3)
            for (i in 0..count) {
                addCmd(2000, 4)
            }
            if (random.nextInt(3) == 0)
                addCmd(2000, 6)
            else
                addCmd(2000, 5)
        }
    }

    override fun run() {
        enqueue(1001)
        enqueue(1002)
        // With flag 1, grandpa is placed straight at route node 18 instead of walking in.
        if (hasFlag(1u)) {
            val point = route.getNode(18).pos
            actor.worldX = point.values[0]
            actor.worldZ = point.values[1]
        }
        else {
            enqueue(18)
            enqueue(501)
        }
        addCmd(14, 40)
        addCmd(502, 0)
        addCmd(2000, 0)
        addCmd(2000, 1)
        addCmd(2000, 2)

        // The bucket goes into the hand before the scene starts; state 2000 with argument 0 takes
        // it off again.
        attachItemToHand(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))


        super.run()
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        val dtSec = dt / 1000f
        if (this.state2 == 2000) {
            // the golden fish shines and casts a warm light on the ground
            if (stateArg == 5 && lastFish == fishItems.last()) {
                // Frame numbers are converted to seconds at 30 frames per second, so time1 =
                // 185/30 ≈ 6.17 s.
                val sceneFrame = 30f
                val time1 = 185 / sceneFrame
                // Throws if track 0 has no entry while the success clip is running.
                val entry = checkNotNull(trackEntries[0])
                val alpha = ColorUtil.waveFactor(sceneTime, 60f, 0.5f)
                // The copy is lit for "light", then its alpha is scaled by a wave of sceneTime.
                val ct0 = ColorTransform.copy(spine.requestColorTransform())
                this.landscapeView.context.updateColorTransform(ct0, actor.getDistanceMeters(), "light")
                val ct = ColorTransform.multiply(ct0, Color4(1f, 1f, 1f, alpha))
                val trackTime = entry.getTrackTime()
                // Before about 6.17 s the fish gets the pulsing transform and the glare gets 75%
                // of it.
                if (trackTime < time1) {
                    val ct2 = ColorTransform.multiply(ct, Color4(1f, 1f, 1f, 0.75f))
                    this.spine.setSlotColorTransform("fish", ct, true)
                    this.spine.setSlotColorTransform("fx_0003_glare_3", ct2, true)
                }
                // k runs from 0 to 1 between 64/30 ≈ 2.13 s and 213/30 = 7.1 s of track time,
                // which brings the ground glow in gradually.
                val k = MathUtils.rangeFactor(64 / sceneFrame, 213 / sceneFrame, trackTime)
                val transform = this.spine.requestColorTransform()
                val tint = Color4(1f, 0.9f, 0.3f, alpha * k * 0.5f)
                this.landscapeView.context.updateColorTransform(transform, actor.getDistanceMeters(), "ground")
                // Adds the warm tint (1, 0.9, 0.3), weighted by alpha·k·0.5, to the red, green and
                // blue of the ground-lit transform before it is applied.
                transform[0] += tint.red() * tint.alpha
                transform[1] += tint.green() * tint.alpha
                transform[2] += tint.blue() * tint.alpha
                this.spine.applyColorTransform()
            }
            this.updateTrack(0, dtSec) {
                // In this updateTrack callback, the finish clip puts the bucket back in the hand.
                if (stateArg == 3) {
                    attachItemToHand(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
                }
            }
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // The start, success and fail clips begin without a transition delay.
        val names = listOf(animationNames[0], animationNames[5], animationNames[6])
        if (names.contains(next)) {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "ACTION"
            else -> super.getStateName(state)
        }
    }


    companion object {
        private val junkItems = listOf("banka", "boot", "cola")
        /**
         * The order of this list matters: the code treats the last entry as the golden fish.
         */
        private val fishItems = listOf(
            "fish_1",
            "fish_2",
            "fish_3",
            "gold_fish"
        )
    }

}
