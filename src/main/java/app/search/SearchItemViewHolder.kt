/*
 * Base for search-list holders: subclasses bind a ViewState and report the expand and drag state
 * that SwipeCallback reads to choose gestures.
 */
package app.search

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.state.ViewState

abstract class SearchItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var swipeable = false
    var draggable = false

    abstract fun isExpandable(): Boolean

    abstract fun setExpandable(expandable: Boolean)

    abstract fun setDragging(dragging: Boolean)

    abstract fun bind(index: Int, item: ViewState)
}
