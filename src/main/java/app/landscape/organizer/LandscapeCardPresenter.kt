/*
 * Builds and binds the landscape cards in a category row. Each holder wraps a new
 * LandscapeCardView. Binding hands the PositionedLandscape to that view, then asks the shared
 * ViewHolderModel to load the thumbnail and to handle clicks.
 */
package app.landscape.organizer

import android.content.Context
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import cards.ViewHolderModel
import yo.tv.landscapes.view.LandscapeCardView

class LandscapeCardPresenter(private val viewHolderModel: ViewHolderModel) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        val context: Context = parent?.context ?: error("Required value was null.")
        val layout = LandscapeCardView(context)
        return Presenter.ViewHolder(layout)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        if (item == null) error("Required value was null.")
        if (viewHolder == null) error("Required value was null.")
        item as PositionedLandscape
        val layout = viewHolder.view as LandscapeCardView
        layout.setItem(item)
        val thumbUrl = item.landscapeItem.thumbnailUrl
        // The thumbnail loads only when the category allows thumbnails and the item has a
        // non-empty URL.
        if (item.categoryItem.showThumbnails && !thumbUrl.isNullOrEmpty()) {
            viewHolderModel.loadThumbnail(item.position, item.landscapeItem, layout.getImage())
        }
        // The click listener is replaced on each bind, so a reused view reports the item it was
        // last bound to.
        viewHolder.view.setOnClickListener{
            viewHolderModel.onItemClicked(item.position, item.landscapeItem)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }
}
