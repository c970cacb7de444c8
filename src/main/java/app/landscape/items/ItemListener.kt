package app.landscape.items

import android.widget.ImageView
import app.pritavan.LandscapeItem

/**
 * Receives the actions on a landscape card of a category list: a click, the thumbnail request,
 * the item's action button and a long click (true when it was consumed).
 */
interface ItemListener {
    fun onItemClicked(index: Int, item: LandscapeItem)

    fun loadThumbnail(index: Int, item: LandscapeItem, view: ImageView)

    fun onItemAction(item: LandscapeItem)

    fun onItemLongClick(index: Int, item: LandscapeItem): Boolean
}
