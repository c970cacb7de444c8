/*
 * Declares the view of a display: its name, type string and transform.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class DisplayBase(
 native: Any
) : NativeWrapper(native) {

    abstract fun getName(): String?
    abstract fun getTransform(): TransformBase?
    abstract fun getType(): String?
}
