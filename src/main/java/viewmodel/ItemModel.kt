package viewmodel

import app.pritavan.LandscapeItem

/**
 * The model behind a list cell that shows one landscape item: told each time the cell is bound to
 * an item.
 */
interface ItemModel {
    fun onBind(item: LandscapeItem)
}
