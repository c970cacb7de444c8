/*
 * Declares the view of a transform: PX and PY as nullable strings, and ScX, ScY, SkX, SkY, X and Y
 * as floats.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class TransformBase(
 native: Any
) : NativeWrapper(native) {

    abstract fun getPX(): String?
    abstract fun getPY(): String?
    abstract fun getScX(): Float
    abstract fun getScY(): Float
    abstract fun getSkX(): Float
    abstract fun getSkY(): Float
    abstract fun getX(): Float
    abstract fun getY(): Float

}
