/*
 * Declares the view of a bone: name, parent name, length, transform, and whether it inherits
 * rotation and scale.
 */
package alrorel.wrapper

import app.function.NativeWrapper

abstract class BoneBase(
 native: Any
) : NativeWrapper(native){

    abstract fun getInheritRotation(): Boolean
    abstract fun getInheritScale(): Boolean
    abstract fun getLength(): Int
    abstract fun getName(): String?
    abstract fun getParent(): String?
    abstract fun getTransform(): TransformBase?

}
