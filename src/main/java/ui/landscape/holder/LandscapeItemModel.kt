package ui.landscape.holder

import android.widget.ImageView
import app.pritavan.LandscapeItem

/**
 * What a landscape cell asks of the screen that owns it: it reports the item it now shows, has the
 * item's photo loaded into its image view, and passes clicks and long clicks on with the cell's
 * position.
 */
interface LandscapeItemModel {
    fun setItem(item: LandscapeItem)

    fun loadPhoto(position: Int, item: LandscapeItem, view: ImageView)

    fun onItemClick(position: Int, item: LandscapeItem)

    /** True when the long click was handled. */
    fun onItemLongClick(position: Int, item: LandscapeItem): Boolean
}
