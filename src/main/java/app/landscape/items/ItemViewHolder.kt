package app.landscape.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.pritavan.ActionModeState
import app.pritavan.LandscapeItem
import app.thumbnail2.ViewIds
import views.ViewUtils

/**
 * A landscape cell of a category's grid: its thumbnail, title and properties button. The cell
 * passes clicks, long clicks and the properties button on to [listener] with its position, and
 * has the listener load the thumbnail into its image view.
 */
class ItemViewHolder(itemView: View, private val listener: ItemListener) : RecyclerView.ViewHolder(itemView) {
    private val thumbnailView: ImageView = itemView.findViewById(ViewIds.thumbnail)
    private val titleView: TextView = itemView.findViewById(ViewIds.title)
    private val propertiesButton: View = itemView.findViewById(ViewIds.properties)

    fun bind(index: Int, actionState: ActionModeState, item: LandscapeItem) {
        val title = item.title
        titleView.text = title
        ViewUtils.setVisible(titleView, item.showTitle && !title.isNullOrEmpty())

        // While action mode is on a selected cell is one the user picked; otherwise it is the
        // landscape in use, whose properties button is offered.
        itemView.isSelected = item.isSelected
        itemView.isActivated = actionState.started && item.isSelected
        ViewUtils.setVisible(propertiesButton, !actionState.started && item.isSelected)

        listener.loadThumbnail(index, item, thumbnailView)

        // The position is read at click time, so it follows moves made after binding.
        itemView.setOnClickListener { listener.onItemClicked(bindingAdapterPosition, item) }
        itemView.setOnLongClickListener { listener.onItemLongClick(bindingAdapterPosition, item) }
        propertiesButton.setOnClickListener { listener.onItemAction(item) }
    }
}
