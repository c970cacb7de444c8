package app.tree

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows a list of tree parts (top-level groups or rows) as flat RecyclerView rows. Any change
 * inside a group reaches the adapter through [TreeParent] and redraws the list.
 */
open class TreeAdapter : RecyclerView.Adapter<TreeAdapter.RowHolder>(), TreeParent {
    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var row: TreeRow? = null
    }

    private val groups = ArrayList<TreeNode>()

    /** Top-level parts of the list. */
    val groupCount: Int get() = groups.size

    fun add(node: TreeNode) {
        node.treeParent = this
        groups.add(node)
        onTreeChanged()
    }

    fun add(index: Int, node: TreeNode) {
        node.treeParent = this
        groups.add(index, node)
        onTreeChanged()
    }

    fun remove(node: TreeNode) {
        if (!groups.remove(node)) return
        if (node.treeParent === this) node.treeParent = null
        onTreeChanged()
    }

    fun clear() {
        for (g in groups) g.treeParent = null
        groups.clear()
        onTreeChanged()
    }

    /** The row shown at [position]. */
    fun getNode(position: Int): TreeRow {
        var i = position
        for (group in groups) {
            val n = group.rowCount
            if (i < n) return group.rowAt(i)
            i -= n
        }
        throw IndexOutOfBoundsException("Position $position of $itemCount rows")
    }

    fun getItem(position: Int): TreeRow = getNode(position)

    /** The top-level part whose rows include [position]. */
    fun getGroupAtAdapterPosition(position: Int): TreeNode {
        var i = position
        for (group in groups) {
            val n = group.rowCount
            if (i < n) return group
            i -= n
        }
        throw IndexOutOfBoundsException("Position $position of $itemCount rows")
    }

    override fun getItemCount(): Int = groups.sumOf { it.rowCount }

    override fun getItemViewType(position: Int): Int = getNode(position).layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return RowHolder(view)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = getNode(position)
        holder.row = row
        row.bind(holder.itemView, position)
    }

    override fun onViewRecycled(holder: RowHolder) {
        holder.row?.unbind(holder.itemView, holder.bindingAdapterPosition)
        holder.row = null
    }

    override fun onTreeChanged() {
        notifyDataSetChanged()
    }
}
