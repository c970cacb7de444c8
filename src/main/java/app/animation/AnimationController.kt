/*
 * Drives one armature's animation. setAnimationDataList supplies the clips, and play looks a clip
 * up by name, fades out any current AnimationState, and builds and poses a new one. advanceTime
 * then forwards scaled time to that state while the playing flag is set. Only one state is current
 * at a time: pause stops time from reaching it, stop drops it, and isPlaying combines the flag
 * with the state's completion.
 */
package app.animation

import app.anim.ArmatureInstance
import display.AnimationData

class AnimationController(private val armature: ArmatureInstance) {

    var speed = 1f
        set(value) {
            // NaN and negative values fall back to 1; zero is kept and freezes the animation,
            // since advanceTime then passes 0 on.
            field = if (value.isNaN() || value < 0) 1f else value
        }
    var currentState: AnimationState? = null
        private set

    private val playingNames = ArrayList<String>()
    private var loop = false
    private var playing = false

    /** All the animations registered for the current armature **/
    private lateinit var animationDataList: ArrayList<AnimationData>

    /**
     * True when there is no current state, otherwise the state's completed flag.
     */
    private val isFinished: Boolean
        get() {
            val currentClip = currentState
            return if (currentClip != null) {
                if (!currentClip.isCompleted()) return false
                currentClip.isCompleted()
            } else true
        }


    fun advanceTime(time: Long) {
        if (!playing) return

        // The scaled time is truncated to whole units, so 15 at speed 0.5 gives 7.
        currentState?.advance((time * speed).toLong())
    }

    fun stop() {
        val currentState = currentState
        if (currentState != null) {
            currentState.clearTimelines()
            this.currentState = null
        }
        playingNames.clear()
    }

    /**
     * Returns null and leaves the current state untouched when no clip has the name; count 0 lets
     * the new state loop without end, and any other count completes it after that many wraps.
     */
    fun play(animationName: String, count: Int = 0): AnimationState? {
        // check if animation exists
        val animationData = findAnimationData(animationName) ?: return null

        playing = true

        if (currentState != null) {
            currentState!!.fadeOut()
            currentState = null
        }

        val newState = AnimationState()
        newState.looping = true
        newState.reverse = loop
        newState.loopCount = count
        newState.initialize(armature, animationData, 1f)
        // The advance(0) that follows poses the bones at the clip's starting point before any real
        // time passes.
        currentState = newState

        //update state
        currentState!!.advance(0)

        return currentState
    }


    fun playOnce(animationName: String): AnimationState? {
        val animationState = play(animationName, 1)
        // The state is created and posed, then plays through a single time.
        currentState = animationState
        return currentState
    }

    fun isPlaying(): Boolean {
        return playing && !isFinished
    }

    /**
     * Must run before play, since the lookup reads this lateinit list and throws if it was never
     * set.
     */
    fun setAnimationDataList(animationDataList: ArrayList<AnimationData>) {
        this.animationDataList = animationDataList
        playingNames.clear()

        for (animationData in this.animationDataList) {
            playingNames.add(animationData.name)
        }
    }

    /**
     * Linear scan in which, with duplicate names, the first entry wins.
     */
    private fun findAnimationData(name: String): AnimationData? {
        //find animationData
        var animationData: AnimationData? = null
        val count = animationDataList.size
        for (i in 0 until count) {
            val currentData = animationDataList[i]
            if (currentData.name == name) {
                //found
                animationData = currentData
                break
            }
        }
        return animationData
    }

    fun pause() {
        playing = false
    }
}
