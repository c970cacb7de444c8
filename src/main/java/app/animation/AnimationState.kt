/*
 * Plays one clip on an armature by keeping a clock in time units. initialize loads the clip and
 * builds one BoneTimeline per animated bone. Each advance then moves the clock, wraps it into the
 * clip's duration, counts loops and hands the resulting 0..1 progress to every timeline. Wraps and
 * completion are reported by queuing AnimationEvent objects on the armature, only for event names
 * it has listeners for. reverse is read by initialize to start the clock at the end, and its value
 * is copied into each timeline as offsetFlag.
 */
package app.animation

import app.anim.ArmatureInstance
import app.animation2.AnimationEvent
import display.AnimationData
import math.MathUtil

class AnimationState {

    var name: String? = null
        private set
    private var elapsedLoops: Long = 0
    var loopCount = 0
    private var duration: Long = 0
    var looping = false
    private var completed = false
    private var playing = false
    var reverse = false
        set(value) {
            field = value
            // Timelines created later copy the flag in addTimeline, so both paths keep every
            // timeline in step with this value.
            for (i in 0 until timelines.size) {
                timelines[i].offsetFlag = value
            }
        }
    private var active = false

    private var time: Long = 0
    lateinit var clip: AnimationData
        private set


    private var timeScale = 0.0f
    private lateinit var armature: ArmatureInstance
    private val timelines = ArrayList<BoneTimeline>()

    private var fadeWeight = 0.0f
    private var fadingOut = false
    private var initialized: Boolean = false

    /**
     * Skips bones the armature cannot find and bones that already have a timeline; a bone with no
     * matching task in the clip throws IllegalStateException from checkNotNull.
     */
    private fun addTimeline(boneName: String) {
        val bone = armature.findRuntimeBone(boneName) ?: return

        val timelineCount = timelines.size
        for (i in 0 until timelineCount) {
            val currentTimeline = timelines[i]
            if (currentTimeline.boneName == boneName) return // exists already
        }

        val boneTimeline = BoneTimeline()
        val timelineData = checkNotNull(clip.findTask(boneName))
        boneTimeline.offsetFlag = reverse
        boneTimeline.initialize(bone, this, timelineData)
        timelines.add(boneTimeline)
    }

    private fun removeTimeline(boneTimeline: BoneTimeline) {
        timelines.remove(boneTimeline)
    }

    /**
     * Drops timelines whose bone the armature no longer finds, then calls addTimeline for every
     * named task in the clip, which adds only the missing ones.
     */
    private fun updateTimelines() {
        // check for missing bone
        val timelineCount = timelines.size
        run {
            var i = 0
            while (i < timelineCount) {
                val timeline = timelines[i]
                val bone = armature.findRuntimeBone(timeline.boneName)
                if (bone == null) {
                    removeTimeline(timeline)
                }
                ++i
            }
        }

        // check for a new bone needing to be animated
        val boneTimelines = clip.tasks

        var i2 = 0
        val count2 = boneTimelines.size
        while (i2 < count2) {
            val boneTimelineData = boneTimelines[i2]
            boneTimelineData.name?.let { addTimeline(it) }
            ++i2
        }
    }

    fun advance(time: Long) {
        if (!playing) return

        // A negative scale or reverse runs the clock backward, while both together run it forward.
        val dt = time * timeScale * if (reverse) -1 else 1
        var updateDone = false
        this.time += dt.toLong()

        var progress = 0f

        var loopOccurred = false
        var loopCompleted = false

        // check loop and completed
        if (this.time < 0) {
            loopOccurred = true
            // Kotlin's remainder keeps the sign of the dividend, so with duration 1000 and time
            // -200 this gives 800. A duration of 0 resets the time to 0.
            this.time = if (duration == 0L) 0 else duration + this.time % duration.toLong()
        } else if (this.time > duration) {
            loopOccurred = true
            this.time = if (duration == 0L) 0 else this.time % duration.toLong()
        }

        // With duration 1000 and time 200 this gives progress 0.2; a zero duration leaves progress
        // at 0.
        progress = if (duration == 0L) progress else MathUtil.clamp01((this.time % duration).toFloat() / duration.toFloat())
        // The modulo above maps a time of exactly 1000 out of 1000 to 0, so the clip's last
        // instant is forced back to 1.
        if (this.time == duration && this.time != 0L) {
            progress = 1f
        }

        // The first wrap only counts, and from the second on each wrap also marks a finished loop.
        if (loopOccurred) {
            loopCompleted = elapsedLoops > 0
            ++elapsedLoops
        }

        val refLoopCount = this.loopCount
        // With loopCount 1 the first wrap completes the state: progress is pinned to the end (0
        // when reversed), and stop makes later advance calls return at once. A loopCount of 0
        // never completes.
        if (refLoopCount != 0 && elapsedLoops >= refLoopCount) {
            completed = true
            updateDone = true
            progress = if (reverse) 0f else 1f
            stop()
        }

        // update timelines
        val iter = timelines.iterator()
        while (iter.hasNext()) {
            val timeline = iter.next()
            timeline?.update(progress)
        }

        if (loopOccurred) {
            if (armature.hasEventListener("start")) {
                val event = AnimationEvent("start")
                event.animationState = this
                armature.pendingEvents.add(event)
            }
        }

        // complete takes precedence, so the wrap that finishes the state queues complete but not
        // loopComplete.
        if (updateDone) {
            if (armature.hasEventListener("complete")) {
                val event = AnimationEvent("complete")
                event.animationState = this
                armature.pendingEvents.add(event)
            }
        } else if (loopCompleted) {
            if (armature.hasEventListener("loopComplete")) {
                val event = AnimationEvent("loopComplete")
                event.animationState = this
                armature.pendingEvents.add(event)
            }
        }
    }

    /**
     * Apart from setting the flag, the only effect is that each timeline rounds its stored c and d
     * values.
     */
    fun fadeOut() {
        fadingOut = true
        for (i in 0 until timelines.size) {
            timelines[i].applyOffset()
        }
    }

    fun isCompleted(): Boolean {
        return completed
    }

    fun isPlaying(): Boolean {
        return playing
    }

    fun play(): AnimationState {
        playing = true
        return this
    }

    fun stop(): AnimationState {
        playing = false
        return this
    }

    fun clearTimelines() {
        timelines.clear()
    }

    fun setTimeScale(value: Float): AnimationState {
        timeScale = if (value.isNaN()) 1f else value
        return this
    }

    /**
     * Resets the clock, loop count and completion so the state starts fresh, with time at duration
     * when reverse is already set; the timeScale argument goes through setTimeScale, so NaN
     * becomes 1.
     */
    fun initialize(armature: ArmatureInstance, clip: AnimationData, timeScale: Float) {
        initialized = true
        this.armature = armature
        this.clip = clip
        name = clip.name
        duration = clip.duration.toLong()
        looping = clip!!.looping
        setTimeScale(timeScale)
        completed = false
        elapsedLoops = 0
        time = if (reverse) duration else 0
        playing = true
        active = true
        fadeWeight = 1f

        // create required timelines
        updateTimelines()
    }
}
