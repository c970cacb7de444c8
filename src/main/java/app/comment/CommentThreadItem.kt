/*
 * Builds a tree node for a comment and its replies: replies without children become direct
 * children, and replies with children become nested threads, built recursively and expanded.
 */
package app.comment

import app.comments.ui.CommentItem
import app.tree.TreeItem

class CommentThreadItem(root: CommentItem) : TreeItem(root) {

   init {
      val commentMap = HashMap<String, CommentItem>()
      commentMap[root.item.tag] = root
      for (comment in root.item.children) {
         if (comment.children.isEmpty()) {
            addChild(CommentItem(root.item, comment, root.position + 1, root.callbacks, this))
         } else {
            val threadReply = CommentItem(root.item, comment, root.position + 1, root.callbacks, this)
            val thread = CommentThreadItem(threadReply)
            // The reply is linked to its own thread group before that group is attached.
            threadReply.setGroup(thread)
            addChild(thread)
            thread.setExpanded(true)
         }
      }
   }
}
