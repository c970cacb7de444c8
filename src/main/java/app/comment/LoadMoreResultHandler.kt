package app.comment

import app.comments.ui.CommentItem
import di.StationsState
import v4.Logger

internal class LoadMoreResultHandler(
    private val item: CommentItem,
    private val fragment: CommentsFragment,
    private val position: Int
) : (StationsState) -> Unit {

   override fun invoke(resource: StationsState) {
      Logger.log("CommentsFragment", "onLoadMore: $resource")
      // Code 1 keeps the item expanded; any other code collapses it and then either regroups it or
      // removes it.
      when (resource.code) {
         1 -> {
            item.expanded = true
            fragment.commentsAdapter.notifyItemChanged(position)
         }
         else -> {
            item.expanded = false
            fragment.commentsAdapter.notifyItemChanged(position)
            // Uses the captured item rather than the node currently at position.
            val current = item
            // A node without its own group is regrouped; one with a group is removed.
            if (current.ownGroup == null) {
               fragment.replaceWithReply(current)
            } else {
               fragment.reparentComment(current)
            }
         }
      }
   }
}
