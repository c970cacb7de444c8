package app.comments.ui

import android.view.View
import app.comment.CommentThreadItem
import app.loader.LogMessage
import app.tree.TreeItem
import app.tree.TreeRow
import yo.app.R

/**
 * One comment row of the comment tree. [parent] is the message it answers (null at the top),
 * [position] its depth (1 at the top), [callbacks] fills its view, and [toggleOwner] is the thread
 * that holds it. A comment that heads a thread of its own knows that thread as [toggleListener];
 * [expanded] marks a row whose further replies are being shown.
 */
class CommentItem @JvmOverloads constructor(
    val parent: LogMessage?,
    val item: LogMessage,
    val position: Int,
    val callbacks: CommentActionListener,
    val toggleOwner: CommentThreadItem? = null,
) : TreeRow() {
    var expanded = false

    var toggleListener: TreeItem? = null
        private set

    fun setExpandableGroup(group: TreeItem) {
        toggleListener = group
    }

    fun setGroup(group: TreeItem) = setExpandableGroup(group)

    override val layoutId: Int get() = R.layout.comment_item

    override fun bind(view: View, position: Int) {
        callbacks.bindItemView(view, position, item)
    }
}
