/*
 * Abstract view of a display-object tree node, giving indexed access to nodes and children plus
 * string attributes. Counts bound the indexes, which run from 0 until the count.
 */
package app.function

abstract class FbDob(nativeDob: Any) : NativeWrapper(nativeDob) {

    abstract fun getTag(): String
    abstract fun getNode(index: Int): FbNode
    abstract fun getNodeCount(): Int
    abstract fun getName(): String?
    abstract fun getChild(index: Int): FbDob?
    abstract fun getChildCount(): Int
    abstract fun getParentName(): String
    abstract fun getSourceName(): String
    abstract fun getSlot(): FbNode?
    abstract fun getPath(): String?
    abstract fun getTexture(): String?
    abstract fun getType(): String?
    abstract fun getKind(): String
    abstract fun getLabel(): String?

}
