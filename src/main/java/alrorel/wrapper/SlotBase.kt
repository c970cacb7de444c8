/*
 * Declares the view of a slot: its name, parent name and display.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class SlotBase(
 native: Any
) : NativeWrapper(native) {

    abstract fun getDisplay(): DisplayBase?
    abstract fun getName(): String?
    abstract fun getParent(): String?
}
