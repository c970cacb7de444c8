package app.tree

/**
 * A group of the tree: its [root] row is always shown, its children (rows or further groups)
 * only while the group is expanded.
 */
open class TreeItem(val root: TreeRow) : TreeNode, TreeParent {
    override var treeParent: TreeParent? = null
    private val children = ArrayList<TreeNode>()

    var isExpanded = false
        private set

    init {
        root.treeParent = this
    }

    /** Children of the group, shown or not. */
    val childCount: Int get() = children.size

    /** The same count, as group-list callers name it. */
    val groupCount: Int get() = children.size

    override val rowCount: Int
        get() = if (isExpanded) 1 + children.sumOf { it.rowCount } else 1

    override fun rowAt(index: Int): TreeRow {
        if (index == 0) return root
        var i = index - 1
        for (child in children) {
            val n = child.rowCount
            if (i < n) return child.rowAt(i)
            i -= n
        }
        throw IndexOutOfBoundsException("Row $index of a group with $rowCount rows")
    }

    fun setExpanded(expanded: Boolean) {
        if (isExpanded == expanded) return
        isExpanded = expanded
        onTreeChanged()
    }

    fun addChild(node: TreeNode) = add(node)

    fun add(node: TreeNode) {
        node.treeParent = this
        children.add(node)
        onTreeChanged()
    }

    fun add(index: Int, node: TreeNode) {
        node.treeParent = this
        children.add(index, node)
        onTreeChanged()
    }

    fun remove(node: TreeNode) {
        if (!children.remove(node)) return
        if (node.treeParent === this) node.treeParent = null
        onTreeChanged()
    }

    /** The index of [node] among the children, or -1. */
    fun getPosition(node: TreeNode): Int = children.indexOf(node)

    fun getChild(index: Int): TreeNode = children[index]

    override fun onTreeChanged() {
        treeParent?.onTreeChanged()
    }
}
