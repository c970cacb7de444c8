package cards

import app.pritavan.LandscapeItem
import ui.landscape.holder.LandscapeItemModel
import viewmodel.ItemModel

/**
 * Receives what the landscape cells of the landscape list ask for, both the plain cells
 * ([LandscapeItemModel]) and the special ones ([ItemModel]): an item now shown (to be loaded), its
 * thumbnail, a click and a long click (true when it was consumed). A special cell's bind counts as
 * showing its item.
 */
abstract class ItemListener : LandscapeItemModel, ItemModel {
    override fun onBind(item: LandscapeItem) {
        setItem(item)
    }
}
