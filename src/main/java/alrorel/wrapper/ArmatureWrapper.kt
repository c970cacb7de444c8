/*
 * Backs the armature view with an FbArmature; armatureItem reads the native armature entry at that
 * index and wraps a non-null result in ArmatureItemWrapper.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbArmature

class ArmatureWrapper(
 nativeArmature: FbArmature
) : ArmatureBase(nativeArmature) {
    private val objNative = nativeArmature

    override fun armatureItem(index: Int): ArmatureItemBase? {
        return objNative.armature(index)?.run { ArmatureItemWrapper(this) }
    }

    override fun getArmatureLength(): Int {
        return objNative.armatureLength
    }

    override fun getFrameRate(): Int {
        return objNative.frameRate
    }

    override fun getName(): String? {
        return objNative.name
    }
}
