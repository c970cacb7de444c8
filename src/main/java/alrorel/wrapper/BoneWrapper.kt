/*
 * Backs the bone view with an FbBone, returning its fields as they are.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbBone

class BoneWrapper(
 nativeBone: FbBone
) : BoneBase(nativeBone){
    private val objNative = nativeBone

    override fun getInheritRotation(): Boolean {
        return objNative.inheritRotation
    }

    override fun getInheritScale(): Boolean {
        return objNative.inheritScale
    }

    override fun getLength(): Int {
        return objNative.length
    }

    override fun getName(): String? {
        return objNative.name
    }

    /**
     * Returns the parent as a name string, not as a bone object.
     */
    override fun getParent(): String? {
        return objNative.parent
    }

    /**
     * Wraps the native transform only when present; otherwise returns null.
     */
    override fun getTransform(): TransformBase? {
        return objNative.transform?.run { TransformWrapper(this)}
    }
}
