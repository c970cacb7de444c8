/*
 * Declares the view of a timeline: name, offset, PX, PY and scale as floats, plus indexed access
 * to its frames.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class TimelineBase(
 native: Any
) : NativeWrapper(native) {

    abstract fun frame(index: Int): FrameBase?
    abstract fun getFrameLength(): Int
    abstract fun getName(): String?
    abstract fun getOffset(): Float
    abstract fun getPX(): Float
    abstract fun getPY(): Float
    abstract fun getScale(): Float

}
