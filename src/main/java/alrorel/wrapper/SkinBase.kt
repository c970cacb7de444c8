/*
 * Declares the view of a skin: its name and indexed slots.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class SkinBase(
 native: Any
) : NativeWrapper(native) {

    abstract fun getName(): String?
    abstract fun slot(index: Int): SlotBase?
    abstract fun getSlotLength(): Int
}
