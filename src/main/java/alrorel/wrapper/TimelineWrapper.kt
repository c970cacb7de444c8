/*
 * Backs the timeline view with an FbTimeline, passing fields through and wrapping each non-null
 * indexed frame in FrameWrapper.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbTimeline

class TimelineWrapper(
 nativeTimeline: FbTimeline
) : TimelineBase(nativeTimeline) {
    private val objNative = nativeTimeline

    override fun frame(index: Int): FrameBase? {
        return objNative.frame(index)?.run { FrameWrapper(this) }
    }

    override fun getFrameLength(): Int {
        return objNative.frameLength
    }

    override fun getName(): String? {
        return objNative.name
    }

    override fun getOffset(): Float {
        return objNative.offset
    }

    /**
     * Here PX and PY are floats, while the transform view exposes them as strings.
     */
    override fun getPX(): Float {
        return objNative.getPX()
    }

    override fun getPY(): Float {
        return objNative.getPY()
    }

    override fun getScale(): Float {
        return objNative.scale
    }
}
