/*
 * Adapts an ArmatureDisplayObject to the FbDob interface by forwarding each accessor to the native
 * object. Nodes and the optional slot are wrapped as FbSlot2, and children are wrapped as new
 * FbDisplayObject instances, so walking the tree creates fresh wrappers on every call.
 */
package app.function

import app.armature.data.ArmatureDisplayObject

class FbDisplayObject(private val nativeDob: ArmatureDisplayObject) : FbDob(nativeDob) {
    override fun getTag(): String {
        return nativeDob.tag
    }

    override fun getNode(index: Int): FbNode {
        // Returns a new wrapper on each call; a null native node throws IllegalStateException.
        return FbSlot2(checkNotNull(nativeDob.getNode(index)))
    }

    override fun getNodeCount(): Int {
        return nativeDob.nodeCount
    }

    override fun getName(): String? {
        return nativeDob.name
    }

    override fun getChild(index: Int): FbDob {
        // Returns a new wrapper on each call, so two calls with the same index give different
        // objects. A null child throws IllegalStateException.
        return FbDisplayObject(checkNotNull(nativeDob.getChild(index)))
    }

    override fun getChildCount(): Int {
        return nativeDob.childCount
    }

    override fun getParentName(): String {
        return nativeDob.parentName
    }

    override fun getSourceName(): String {
        return nativeDob.sourceName
    }

    override fun getSlot(): FbNode? {
        // Returns null when the object has no slot, instead of throwing as getNode does.
        return if (nativeDob.slot != null) FbSlot2(checkNotNull(nativeDob.slot)) else null
    }

    override fun getPath(): String {
        return nativeDob.path
    }

    override fun getTexture(): String? {
        return nativeDob.texture
    }

    override fun getType(): String {
        return nativeDob.type
    }

    override fun getKind(): String {
        return nativeDob.kind
    }

    override fun getLabel(): String {
        return nativeDob.label
    }

}
