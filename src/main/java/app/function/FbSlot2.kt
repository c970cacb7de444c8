/*
 * Adapts an ArmatureSlot to FbNode. Each getter throws IllegalStateException when the native field
 * is null.
 */
package app.function

import app.armature.data.ArmatureSlot

class FbSlot2(private val nativeNode: ArmatureSlot) : FbNode {
    override fun getName(): String {
        return checkNotNull(nativeNode.name)
    }

    override fun getType(): String {
        return checkNotNull(nativeNode.type)
    }

    override fun getValue(): String {
        return checkNotNull(nativeNode.value)
    }

    override fun getExtra(): String {
        return checkNotNull(nativeNode.extra)
    }

}
