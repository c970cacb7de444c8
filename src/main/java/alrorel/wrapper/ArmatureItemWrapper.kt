/*
 * Backs the armature item view with an FbArmatureItem, passing scalar fields through and wrapping
 * animations, bones and the skin in their matching wrapper classes.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbArmatureItem

class ArmatureItemWrapper(
 nativeItem: FbArmatureItem
) : ArmatureItemBase(nativeItem){
    private val objNative = nativeItem

    override fun animation(index: Int): AnimationBase? {
        return objNative.animation(index)?.run { AnimationWrapper(this) }
    }

    override fun getAnimationLength(): Int {
        return objNative.animationLength
    }

    override fun bone(index: Int): BoneBase? {
        return objNative.bone(index)?.run { BoneWrapper(this) }
    }

    override fun getBoneLength() = objNative.boneLength

    override fun getName(): String? {
        return objNative.name
    }

    override fun getSkin(): SkinBase? {
        // Returns null when the item has no skin, rather than an empty wrapper.
        return objNative.skin?.run { SkinWrapper(this) }
    }


}
