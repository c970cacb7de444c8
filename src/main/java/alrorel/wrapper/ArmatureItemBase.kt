/*
 * Declares the view of one armature item: its name, skin, and indexed access to its animations and
 * bones.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class ArmatureItemBase(
 native: Any
) : NativeWrapper(native){

    abstract fun animation(index: Int): AnimationBase?
    abstract fun getAnimationLength(): Int
    abstract fun bone(index: Int): BoneBase?
    abstract fun getBoneLength(): Int;
    abstract fun getName(): String?
    abstract fun getSkin(): SkinBase?
}
