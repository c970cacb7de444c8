package app.comments.ui

import android.view.View
import android.widget.TextView
import app.comment.CommentThreadItem
import app.loader.LogMessage
import app.tree.TreeItem
import app.tree.TreeRow
import yo.app.R

/**
 * One comment row of the comment tree. [parent] is the message it answers (null at the top),
 * [position] its depth (1 at the top), [callbacks] fills its view, and [toggleOwner] is the thread
 * that holds it. A comment that heads a thread of its own knows that thread as [ownGroup];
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

    var ownGroup: TreeItem? = null
        private set

    fun setExpandableGroup(group: TreeItem) {
        ownGroup = group
    }

    fun setGroup(group: TreeItem) = setExpandableGroup(group)

    override val layoutId: Int get() = R.layout.comment_item

    /**
     * Shows the author and the message, indented by depth. A tap on a comment whose replies are
     * not in the tree yet asks for them; any other tap replies. A long press opens the actions.
     */
    override fun bind(view: View, position: Int) {
        view.findViewById<TextView>(R.id.text1).text = item.author.name
        view.findViewById<TextView>(R.id.text2).text = item.message
        val indent = (16 * (this.position - 1) * view.resources.displayMetrics.density).toInt()
        view.setPaddingRelative(indent, view.paddingTop, view.paddingEnd, view.paddingBottom)
        view.setOnClickListener {
            if (ownGroup == null && item.children.isNotEmpty() && !expanded) {
                callbacks.onShowMore(position, this)
            } else {
                callbacks.onReply(position, item)
            }
        }
        view.setOnLongClickListener {
            callbacks.onShowMenu(it, position, item)
            true
        }
        callbacks.bindItemView(view, position, item)
    }

    override fun unbind(view: View, position: Int) {
        view.setOnClickListener(null)
        view.setOnLongClickListener(null)
    }
}
