/*
 * Declares the view of a keyframe: action, event, display index, hide flag, transform and offsets.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class FrameBase(
 native: Any
) : NativeWrapper(native) {

    abstract fun getAction(): String?

    abstract fun getDisplayIndex(): Int

    /**
     * Duration is a string here, unlike the animation's float duration.
     */
    abstract fun getDuration(): String?

    abstract fun getEvent(): String?

    abstract fun getHide(): Boolean

    abstract fun getScXOffset(): Float

    abstract fun getScYOffset(): Float

    abstract fun getTransform(): TransformBase?
}
