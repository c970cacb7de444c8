/*
 * Defines the shared base for grandma characters built on AvatarHandController. The init block
 * sets the gait values and the spine scale, and run() picks the skeleton skin from the landscape
 * region before starting the base behaviour. setState2 keeps every state code of 1000 or more for
 * the subclasses, storing only its code and argument. Each home animation pairs a grandma clip,
 * taken from the first entry of a MoodAnimations list, with a house clip. onHomeIn plays both at
 * once and records their two track entries together in linkedEntries.
 */
package grandma

import app.mood.MoodAnimations
import app.landscape4.AvatarHandController
import app.landscape4.RegionTracker
import app.landscape4.WinterLandscape
import app.spine.SpineActor

abstract class GrandmaActor protected constructor(id: String, private val moodActor: MoodActor, actor: SpineActor, depth: Int) : AvatarHandController(id, actor, depth.toUInt()) {


    /**
     * Runs before any subclass init block, so subclasses see these movement settings and may
     * change them, as GrandmaCoffee does with speedMultiplier.
     */
    init {
        turnMode = 1
        setWalkSpeedValue(50f)
        spineActor.scale = 2.2f
        setRunSpeed(5f)
        setStepLength(54.687496f)
        setFps(30f)
        setHeadVariation(HeadVariation.NONE)
    }

    override fun getHomeOutAnimation(): Pair<String, String> {
        val anim = MoodAnimations.STATE_ANIMS[0]
        return Pair(anim, "grandma/open_home_out")
    }

    override fun onHomeIn(dayTime: Boolean) {
        direction = 1
        stopMoving()
        val pair = getHomeInAnimation()
        setMoveSpeed(1f)
        val gtrack = playAnimation(0, pair.first, false, dayTime)
        val dtrack = this.gameModel.house.playAnimation(pair.second, timeScale)
        // The pair is recorded only when both playAnimation calls return an entry; if either is
        // null, nothing is linked.
        if (gtrack != null && dtrack != null) {
            linkedEntries.add(Pair(gtrack, dtrack))
        }
        this.gameModel.house.playAnimation("idle", 1f, true)
    }

    override fun setState2(state: Int, v: Int) {
        // Codes of 1000 or more never reach the base class. For example, setState2(2000, 2) only
        // stores 2000 and 2, and the subclass decides what they mean.
        if (state >= 1000) {
            stateValue = state
            stateArg = v
        } else {
            super.setState2(state, v)
        }
    }

    override fun finish() {
        super.finish()
    }


    override fun run() {
        // The cast throws ClassCastException when the landscape is not a WinterLandscape. The skin
        // is set before super.run() starts the actor.
        val region = (landscapeView.landscape as WinterLandscape).regionTracker.getRegion()
        if (region == RegionTracker.Region.WEST) {
            spine.skeleton.setSkin("american")
        } else {
            spine.skeleton.setSkin("russian")
        }
        super.run()
    }

    override fun update2(dt: Long) {
        super.update2(dt)
    }

    /** The constructor flags as the event bus takes them. */
    protected val flags: Int
        get() = getFlags().toInt()

    /** [isLogEnabled] under the name the grandma scripts read. */
    protected val logEnabled: Boolean
        get() = isLogEnabled

    /** The mood flags are given as plain ints by the grandma scripts. */
    protected fun hasFlag(flag: Int): Boolean = hasFlag(flag.toUInt())

    override fun getRotationAnim(walkAnim: String, turnMode: Boolean): String? {
        // For a walk clip listed in STATE_ANIMS, turning uses "rotation/0" in turn mode and no
        // rotation clip otherwise.
        return if (MoodAnimations.STATE_ANIMS.contains(walkAnim)) {
            if (turnMode) "rotation/0" else null
        } else {
            return super.getRotationAnim(walkAnim, turnMode)
        }
    }

    override fun getHomeInAnimation(play: Int): Pair<String, String> {
        val anim = MoodAnimations.SCENE_ANIMS[0]
        return Pair(anim, "grandma/open_home_in")
    }


    companion object
}
