/*
 * Implements the animation view over an FbAnimation by returning its fields directly and wrapping
 * each indexed frame or timeline in a new FrameWrapper or TimelineWrapper.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbAnimation

class AnimationWrapper(
 private val nativeAnimation: FbAnimation
) : AnimationBase(nativeAnimation) {
    override fun getDuration(): Float {
        return nativeAnimation.duration
    }

    override fun frame(index: Int): FrameBase? {
        // A null native frame yields null instead of a wrapper, and each call builds a fresh
        // wrapper object.
        return nativeAnimation.frame(index)?.run { FrameWrapper(this) }
    }

    override fun getFrameLength(): Int {
        return nativeAnimation.frameLength
    }

    override fun getLoop(): Int {
        return nativeAnimation.loop
    }

    override fun getName(): String? {
        return nativeAnimation.name
    }

    override fun getScale(): Int {
        return nativeAnimation.scale
    }

    override fun timeline(index: Int): TimelineBase? {
        return nativeAnimation.timeline(index)?.run { TimelineWrapper(this) }
    }

    override fun getTimelineLength(): Int {
        return nativeAnimation.timelineLength
    }
}
