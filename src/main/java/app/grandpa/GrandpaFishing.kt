/*
 * Drives the grandpa fishing scene as a state machine layered over the home-scene base class:
 * codes below 2000 go to the superclass, and codes 2000–2006 are handled here. run queues the
 * opening commands: switch to the fisherman skeleton, reach route node 18, then start fishing.
 * onIdle then keeps queueing idle, sleep, success or fail actions until three minutes pass, when
 * it queues the stop. setState2 starts each state's animation and picks the random catch or trash.
 * update2 advances track 0 each frame and, for a golden catch, animates its glow from the track
 * time.
 */
package app.grandpa

import app.core.DebugFlags
import app.core.Log2
import math.MathUtils
import random.RandomSource
import app.spine.SpineActor
import color.ColorTransform
import color.ColorUtil
import gl.particles.Color4
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaFishing(controller: AnimalActor, actor: SpineActor, i: Int) :
    AbstractHomeScene(
        "grandpa_fishing",
        controller,
        actor,
        i
    ) {


    /**
     * Set once the fisherman skeleton is loaded; until then the fish, garbage and glare slots are
     * left untouched.
     */
    private var fishingReady: Boolean = false

    init {
        turnMode = 0
        animTimeScale = 1.0f
    }

    /**
     * Only the fourth of the eight transform entries varies, so this changes just the fish slot's
     * alpha.
     */
    private fun setFishAlpha(alpha: Float) {
        this.fishAlpha = alpha
        spine.setSlotColorTransform(
            "fish",
            floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
        )
    }

    /**
     * Both garbage slots share one alpha, so the two trash pieces appear and vanish together.
     */
    private fun setTrashAlpha(alpha: Float) {
        trashAlpha = alpha
        for (slot in garbageItems) {
            spine.setSlotColorTransform(
                slot,
                floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
            )
        }
    }

    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled) {
            Log2.i("===" + this.actor.name + ".setState(" + this.getStateName(state) + ", " + arg + ")")
        }
        // Clears the previous catch or trash and any glare before the next state starts, so a
        // golden glow doesn't carry into idle or fail.
        if (this.fishingReady) {
            setFishAlpha(0.0f)
            setTrashAlpha(0.0f)
            this.spine.setAttachment("glare", "")
            this.spine.setAttachment("glare_in_bucket", "")
        }
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }
        // Resets the track name and swaps the skeleton before playing walk_normal, so the walk
        // starts on the new rig rather than blending from an old one.
        if (state == 2000) {
            stateValue = state
            trackAnims[0] = ""
            this.spine.setSkeleton("fisherman.skel")
            onSkeletonChanged()
            playAnimation(0, "walk_normal", true)
            this.fishingReady = true
            setMoveMode(3)
        } else if (state == 2001) {
            // Facing is set to 1 when starting and to 2 when finishing; update2 sets it back to 1
            // after the finish.
            this.direction = 1
            playAnimation(0, "fishing_start", false, true, false)
            stateValue = state
        } else if (state == 2002) {
            this.direction = 2
            playAnimation(0, "fishing_finish", false, true, false)
            stateValue = state
        } else if (state == 2003) {
            playAnimation(0, "fishing_idle", false, true, false)
            stateValue = state
        } else if (state == 2004) {
            playAnimation(0, "fishing_sleep_start", false, true, false)
            playAnimation(0, "fishing_sleep_idle", false, true, true)
            playAnimation(0, "fishing_sleep_end", false, true, true)
            stateValue = state
        } else if (state == 2005) {
            playAnimation(0, "fishing_success", false, true, false)
            // The fish is drawn uniformly from all four entries, so a golden catch comes up about
            // one time in four successes.
            val list = fishItems
            val fishName = list.random()
            this.caughtFish = fishName
            this.spine.setAttachment("fish", fishName)
            // The last fish in the list is the golden one and gets a glare
            if (caughtFish == list.last()) {
                this.spine.setAttachment("glare", "fx_0003_glare_1")
                this.spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                this.spine.setAttachment("glare", "")
                this.spine.setAttachment("glare_in_bucket", "")
            }
            setFishAlpha(1.0f)
            setFishAlpha(-1.0f)
            stateValue = state
        } else if (state == 2006) {
            playAnimation(0, "fishing_fail", false, true, false)
            // One random item is attached to both garbage slots, so a failed cast shows a matching
            // pair.
            val canItem = canItems.random()
            for (garbageSlot in garbageItems) {
                this.spine.setAttachment(garbageSlot, canItem)
            }
            setTrashAlpha(1.0f)
            setTrashAlpha(-1.0f)
            stateValue = state
        }
    }

    override fun onIdle() {
        // After 180 seconds in the scene, the fishing ends: it queues the stop, the moves back
        // along the route and the exit commands, and no new idle action is added.
        if (elapsedSeconds() > 180.0f) {
            addCmd(2002, 0)
            addCmd(1, 2)
            addAction(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else if (rnd.nextInt(3) == 0) {
            addAction(2006)
        } else {
            addAction(this.rnd.nextIndex(3) + 2003)
        }
    }

    override fun run() {
        addCmd(2000, 0)
        addCmd(1002, 0)
        // With flag 1 set, the actor is placed straight at node 18; otherwise it walks there
        // through the queued actions.
        if (isFlagSet(1)) {
            val point = route.getNode(18).pos
            this.actor.worldX = point.toArray()[0]
            this.actor.worldZ = point.toArray()[1]
        } else {
            addAction(18)
            addAction(501)
            addCmd(1, 3)
            addCmd(1, 18)
        }
        // Fishing starts only after the skeleton switch and positioning commands ahead of it in
        // the queue.
        addCmd(2001, 0)
        super.run()
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // dt arrives in milliseconds; for example, 16 ms becomes 0.016 seconds of track time.
        val dtSeconds = dt / 1000.0f
        when (this.state2) {
            2001, 2003, 2004, 2006 -> {
                updateTrack(0, dtSeconds)
            }

            2002 -> {
                // The callback restores facing 1 once the finish animation is done with, undoing
                // the 2 set in setState2.
                updateTrack(0, dtSeconds) { direction = 1 }
            }

            2005 -> {
                // Only the golden fish, the last list entry, gets the glow; other catches take the
                // branch that hides every glare slot.
                if (this.caughtFish == fishItems.last()) {
                    val companion = SpineTrackEntry.Companion
                    // Track time of about 9.77 seconds splits the catch into two phases: fish in
                    // hand before it, fish in bucket after it.
                    val bucketTime = 293.0f / 30.0f
                    val spineTrackEntry = this.trackEntries[0]
                        ?: throw IllegalStateException("Required value was null.")
                    val trackTime = spineTrackEntry.getTrackTime()
                    val fWaveFactor =
                        ColorUtil.waveFactor(this.elapsedSeconds(), 60.0f, 0.5f)
                    val color4TransformRequestColorTransform =
                        ColorTransform.reset(spine.requestColorTransform())
                    this.landscapeView.context.updateColorTransform(
                        color4TransformRequestColorTransform,
                        this.actor.getDistanceMeters(),
                        "light"
                    )
                    val color4TransformE = ColorTransform.tint(
                        color4TransformRequestColorTransform,
                        Color4(1.0f, 1.0f, 1.0f, fWaveFactor)
                    )
                    // Before the switch point, the hand fish and its glare show while the bucket
                    // glare is fully transparent and the bucket fish keeps the -1 alpha transform.
                    if (trackTime < bucketTime) {
                        val color4TransformE2 =
                            ColorTransform.tint(color4TransformE, Color4(1.0f, 1.0f, 1.0f, 0.75f))
                        spine.setSlotColorTransform("fish", color4TransformE, true)
                        spine.setSlotColorTransform("glare", color4TransformE2, true)
                        spine.setSlotColorTransform(
                            "glare_in_bucket",
                            ColorTransform.alphaTransform(0.0f)
                        )
                        spine.setSlotColorTransform(
                            "fish_in_bucket",
                            ColorTransform.alphaTransform(-1.0f)
                        )
                    } else {
                        // After the switch point, the bucket fish takes the glow, the hand glare
                        // is cleared, and the bucket glare fades with fadeFactor over the rest of
                        // the track, scaled to at most 75%.
                        val fI =
                            MathUtils.fadeFactor(trackTime, spineTrackEntry.getTrackDuration(), bucketTime)
                        val color4TransformE3 =
                            ColorTransform.tint(color4TransformE, Color4(1.0f, 1.0f, 1.0f, fI * 0.75f))
                        spine.setSlotColorTransform("fish_in_bucket", color4TransformE, true)
                        spine.setSlotColorTransform("glare", ColorTransform.alphaTransform(0.0f))
                        spine.setSlotColorTransform("glare_in_bucket", color4TransformE3, true)
                        setFishAlpha(-1.0f)
                    }
                    // peakFactor over track time from 6.4 s to about 14.97 s limits the ground
                    // light to that part of the animation.
                    val fPeak = MathUtils.peakFactor(192.0f / 30.0f, 449.0f / 30.0f, trackTime)
                    val color4TransformRequestColorTransform2 =
                        spine.requestColorTransform()
                    // A warm yellow is added to the ground transform, weighted by its alpha; for
                    // example, wave 1 and peak 1 give alpha 0.5, adding 0.5, 0.45 and 0.15 to the
                    // first three entries.
                    val color4TransformK2 = Color4(1.0f, 0.9f, 0.3f, fWaveFactor * fPeak * 0.5f)
                    this.landscapeView.context.updateColorTransform(
                        color4TransformRequestColorTransform2,
                        this.actor.getDistanceMeters(),
                        "ground"
                    )
                    color4TransformRequestColorTransform2[0] =
                        color4TransformRequestColorTransform2[0] + (color4TransformK2.red() * color4TransformK2.alpha())
                    color4TransformRequestColorTransform2[1] =
                        color4TransformRequestColorTransform2[1] + (color4TransformK2.green() * color4TransformK2.alpha())
                    color4TransformRequestColorTransform2[2] =
                        color4TransformRequestColorTransform2[2] + (color4TransformK2.blue() * color4TransformK2.alpha())
                    spine.applyColorTransform()
                } else {
                    spine.setSlotColorTransform("glare", ColorTransform.alphaTransform(0.0f), true)
                    spine.setSlotColorTransform("glare_in_bucket", ColorTransform.alphaTransform(0.0f))
                    spine.setSlotColorTransform("fish_in_bucket", ColorTransform.alphaTransform(-1.0f))
                }
                updateTrack(0, dtSeconds)
            }
        }
    }

    /**
     * A 0.9 delay applies when entering fishing_start and when going from fishing_finish to
     * walk_normal; fishing_fail cuts in with no delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        return if (next == "fishing_fail") 0.0f else super.getTransitionDelay(cur, next)
    }

    override fun getStateName(i: Int): String {
        return when (i) {
            2000 -> "SKEL_FISHERMAN"
            2001 -> "START_FISHING"
            2002 -> "STOP_FISHING"
            2003 -> "FISHING_IDLE"
            2004 -> "FISHING_IDLE_SLEEP"
            2005 -> "FISHING_SUCCESS"
            2006 -> "FISHING_FAIL"
            else -> super.getStateName(i)
        }
    }

    /**
     * Shared slot and attachment names: garbageItems are slot names, while canItems and fishItems
     * are attachment names placed into slots.
     */
    companion object {
        private val garbageItems: List<String> =
            listOf("garbage", "garbage2")
        private val canItems: List<String> =
            listOf("banka", "boot", "cola")
        private val fishItems: List<String> =
            listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    private var fishAlpha = 1.0f
    private var trashAlpha = 1.0f
    private var caughtFish = ""
    /**
     * Every random pick in this scene (idle choice, fish, trash) comes from this source, built
     * with 1.
     */
    private val rnd = RandomSource(1)
}
