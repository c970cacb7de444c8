/*
 * Backs the frame view with an FbFrame, returning each field as stored; the same wrapper serves
 * frames reached from both animations and timelines.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbFrame

class FrameWrapper(
 nativeFrame: FbFrame
) : FrameBase(nativeFrame) {
    private val objNative = nativeFrame

    override fun getAction(): String? {
        return objNative.action
    }

    override fun getDisplayIndex(): Int {
        return objNative.displayIndex
    }

    /**
     * Passed through as the native string, with no numeric parsing.
     */
    override fun getDuration(): String? {
        return objNative.duration
    }

    override fun getEvent(): String? {
        return objNative.event
    }

    override fun getHide(): Boolean {
        return objNative.hide
    }

    override fun getScXOffset(): Float {
        return objNative.scXOffset
    }

    override fun getScYOffset(): Float {
        return objNative.scYOffset
    }

    /**
     * Null when the frame has no transform.
     */
    override fun getTransform(): TransformBase? {
        return objNative.transform?.run { TransformWrapper(this) }
    }
}
