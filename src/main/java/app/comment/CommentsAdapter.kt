/*
 * Tree adapter with stable ids taken from each comment item's hash code, so rows keep their
 * identity across updates.
 */
package app.comment

import app.comments.ui.CommentItem
import app.tree.TreeAdapter

class CommentsAdapter
   : TreeAdapter() {

   init {
      setHasStableIds(true)
   }

   override fun getItemId(position: Int): Long {
      val item = getNode(position) as CommentItem
      return item.item.hashCode().toLong()
   }
}
