package app.tree

import android.view.View

/**
 * A part of a tree shown in a flat list: a single row ([TreeRow]) or a group of parts ([TreeItem]).
 * [rowCount] is how many list rows the part shows now.
 */
interface TreeNode {
    val rowCount: Int

    /** The row at [index], counted from 0 among this part's shown rows. */
    fun rowAt(index: Int): TreeRow

    /** The group that holds this part, or the adapter's root when it stands at the top. */
    var treeParent: TreeParent?
}

/** What a change inside a group is reported to: the group above it, up to the adapter. */
interface TreeParent {
    fun onTreeChanged()
}

/** One list row: it names its layout and fills the view made from it. */
abstract class TreeRow : TreeNode {
    override var treeParent: TreeParent? = null

    override val rowCount: Int get() = 1

    override fun rowAt(index: Int): TreeRow {
        check(index == 0) { "A row has one index, got $index" }
        return this
    }

    abstract val layoutId: Int

    abstract fun bind(view: View, position: Int)

    open fun unbind(view: View, position: Int) {}
}
