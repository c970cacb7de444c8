/*
 * Turns one bone's keyframe list into a pose for that bone. initialize binds the bone, the owning
 * AnimationState and the timeline data, and registers the pose with the bone. update maps a 0..1
 * clip progress onto a time and seeks the frame whose window holds it. It then rebuilds the pose
 * from that frame and the next through computeFrameTransform and passes the within-frame progress
 * to the bone's host. offsetFlag makes the seek walk frames backward.
 */
package app.animation

import app.anim.Bone2
import app.anim.BonePose
import display.BoneTimelineData
import display.Transform
import display.TransformFrame
import numbers.FloatRounder

internal class BoneTimeline {

    lateinit var boneName: String
    private var duration: Long = 0
    private lateinit var timelineData: BoneTimelineData
    var hasOffset = false
    /** The pose handed to the bone: [resultTransform] is its origin, [deltaTransform] its delta. */
    val pose = BonePose()
    var resultTransform: Transform = pose.origin
    var deltaTransform: Transform = pose.delta

    /**
     * -1 means no frame has been chosen yet; update then starts the seek at the first frame, or at
     * the second-to-last when offsetFlag is set.
     */
    private var frameIndex = -1
    private var frameTime = 0
    private lateinit var originTransform: Transform
    private var frameDuration = 0f
    private lateinit var bone: Bone2
    lateinit var animationState: AnimationState
    var offsetFlag = false

    private var mixWeight = 0f

    private var currentTransform: Transform = Transform()

    private var dirty = false


    /**
     * Needs frameIndex to be a valid index, which update sets before calling it. After the last
     * frame the next one wraps to frame 0, and in that case c and d of the delta are rounded.
     */
    private fun computeFrameTransform() {
        val frameList = timelineData.frames
        val count = frameList.size

        val nextIndex = if (frameIndex + 1 < count) frameIndex + 1 else 0

        val currentFrame = frameList[frameIndex] as TransformFrame
        val nextFrame = frameList[nextIndex] as TransformFrame

        val currentTransform = currentFrame.transform
        val nextTransform = nextFrame.transform

        deltaTransform.a = nextTransform.a - currentTransform.a
        deltaTransform.b = nextTransform.b - currentTransform.b
        deltaTransform.c = nextTransform.c - currentTransform.c
        deltaTransform.d = nextTransform.d - currentTransform.d
        deltaTransform.e = nextTransform.e - currentTransform.e + nextFrame.scaleOffset.x
        deltaTransform.f = nextTransform.f - currentTransform.f + nextFrame.scaleOffset.y

        deltaTransform.normalize()

        if (nextIndex == 0) {
            deltaTransform.c = FloatRounder.round(deltaTransform.c)
            deltaTransform.d = FloatRounder.round(deltaTransform.d)
        }

        // Any nonzero delta component marks the timeline as offset, and the flag is copied onto
        // the pose.
        hasOffset =
            (deltaTransform.a != 0f || deltaTransform.b != 0f || deltaTransform.c != 0f || deltaTransform.d != 0f || deltaTransform.e != 0f || deltaTransform.f != 0f)
        pose.hasOffset = hasOffset

        if (!hasOffset) {
            // Without an offset, the stored scale becomes origin scale times frame scale;
            // this.currentTransform is the field, while the unqualified name is the local frame
            // transform.
            this.currentTransform.e = originTransform.e * currentTransform.e
            this.currentTransform.f = originTransform.f * currentTransform.f
        }

        val restTransform = checkNotNull(bone.getTransform())
        // a to d add rest, origin and frame, while e and f multiply: rest a 10, origin a 0 and
        // frame a 5 give 15, and scales 1, 2 and 0.5 give 1.
        resultTransform.a = restTransform.a + originTransform.a + currentTransform.a
        resultTransform.b = restTransform.b + originTransform.b + currentTransform.b
        resultTransform.c = restTransform.c + originTransform.c + currentTransform.c
        resultTransform.d = restTransform.d + originTransform.d + currentTransform.d
        resultTransform.e = restTransform.e * originTransform.e * currentTransform.e
        resultTransform.f = restTransform.f * originTransform.f * currentTransform.f
    }


    fun applyOffset() {
        currentTransform.c = FloatRounder.round(currentTransform.c)
        currentTransform.d = FloatRounder.round(currentTransform.d)
    }

    fun initialize(bone: Bone2, animationState: AnimationState, timelineData: BoneTimelineData) {
        this.bone = bone
        this.animationState = animationState
        this.timelineData = timelineData

        // A missing frame list fails here rather than inside update, and a missing name throws
        // IllegalStateException below.
        if (timelineData.frames == null) {
            throw RuntimeException("_timelineData.getFrameList() is null")
        }

        originTransform = timelineData.origin
        boneName = checkNotNull(timelineData.name)
        duration = timelineData.duration.toLong()

        dirty = false
        hasOffset = false
        pose.hasOffset = false

        // Resetting to -1 forces the next update to seek from scratch, and both transforms restart
        // at identity, with a to d at 0 and the scales at 1.
        frameIndex = -1
        mixWeight = 1f

        currentTransform.a = 0f
        currentTransform.b = 0f
        currentTransform.e = 1f
        currentTransform.f = 1f
        currentTransform.c = 0f
        currentTransform.d = 0f

        deltaTransform.a = 0f
        deltaTransform.b = 0f
        deltaTransform.e = 1f
        deltaTransform.f = 1f
        deltaTransform.c = 0f
        deltaTransform.d = 0f

        bone.setTimeline(pose)
    }


    fun update(progress: Float) {
        val currentTime = duration * progress

        dirty = false
        val frameList = timelineData.frames
        val count = frameList.size
        val isNotInit = frameIndex == -1
        var currentFrame: TransformFrame? = null
        var i = 0
        // The seek moves at most count steps. Take frames at 0 (length 400) and 400 (length 600),
        // current frame 0 and time 500: since 500 is past 400, frameIndex becomes 1 with window
        // 400..1000, and the next pass breaks.
        while (i < count) {
            if (!offsetFlag) {
                if (isNotInit) {
                    frameIndex = 0
                } else {
                    if (currentTime > frameTime + frameDuration) {
                        frameIndex++
                    } else if (currentTime < frameTime) {
                        frameIndex = 0
                    } else {
                        break
                    }
                }
            } else {
                if (isNotInit) {
                    frameIndex = count - 2
                } else {
                    if (currentTime < frameTime) {
                        frameIndex--
                    } else if (currentTime >= frameTime + frameDuration) {
                        frameIndex = count - 2
                    } else {
                        break
                    }
                }
            }

            currentFrame = frameList[frameIndex] as TransformFrame
            frameDuration = currentFrame.duration.toFloat()
            frameTime = currentFrame.position
            ++i
        }

        // On the last frame in forward mode with a nonzero loopCount, the bone is left unposed and
        // the host is not told.
        val isLast = !offsetFlag && frameIndex == count - 1
        val isNotLooping = animationState.loopCount == 0
        if (isLast && !isNotLooping)
            return

        // currentFrame stays null when the first pass finds the time already inside the current
        // window, so the pose is left as it was.
        if (currentFrame != null) {
            computeFrameTransform()
        }

        // Time 500 in window 400..1000 gives about 0.17; values above 1 are capped, but values
        // below 0 are not.
        var progress = (currentTime - frameTime) / frameDuration
        if (progress > 1f) progress = 1f
        bone.host?.updateSlots(bone, progress)
    }
}
