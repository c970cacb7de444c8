package cards

import android.widget.ImageView
import app.pritavan.LandscapeItem

/**
 * What the landscape cards of the TV organizer ask of their screen: a click on the card at a
 * position, its thumbnail loaded into the card's image, focus moving onto a card, and a long press
 * (true when it was consumed).
 */
interface ViewHolderModel {
    fun onItemClicked(position: Int, item: LandscapeItem)

    fun loadThumbnail(pos: Int, item: LandscapeItem, thumbnail: ImageView)

    fun onItemFocused(item: LandscapeItem)

    fun onItemLongPressed(position: Int, item: LandscapeItem): Boolean
}
