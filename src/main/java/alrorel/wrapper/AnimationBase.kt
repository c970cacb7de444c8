/*
 * Declares the read-only view of an animation that wrappers expose: duration, loop, scale, name,
 * and indexed access to its frames and timelines.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class AnimationBase(
 native: Any
) : NativeWrapper(native) {


    abstract fun getDuration(): Float
    abstract fun frame(index: Int): FrameBase?
    abstract fun getFrameLength(): Int
    abstract fun getLoop(): Int
    abstract fun getName(): String?
    abstract fun getScale(): Int
    abstract fun timeline(index: Int): TimelineBase?
    abstract fun getTimelineLength(): Int
}
