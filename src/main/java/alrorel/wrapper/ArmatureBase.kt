/*
 * Declares the view of an armature: its name, frame rate, and indexed armature items.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class ArmatureBase(
 native: Any
) : NativeWrapper(native) {

    abstract fun armatureItem(index: Int): ArmatureItemBase?
    abstract fun getArmatureLength(): Int
    abstract fun getFrameRate(): Int
    abstract fun getName(): String?
}
