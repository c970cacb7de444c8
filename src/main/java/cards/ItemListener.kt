package cards

import android.widget.ImageView
import app.pritavan.LandscapeItem

/**
 * Receives what the landscape cards of the landscape list ask for: an item to be loaded at a
 * position, its thumbnail, a click and a long click (true when it was consumed).
 */
interface ItemListener {
    fun onItemRequested(position: Int, requestedItem: LandscapeItem)

    fun onLoadThumbnail(position: Int, item: LandscapeItem, view: ImageView)

    fun onItemClick(item: LandscapeItem)

    fun onItemLongClick(index: Int, item: LandscapeItem): Boolean
}
