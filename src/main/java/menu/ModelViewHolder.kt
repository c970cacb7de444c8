/*
 * Binds a row by handing it to its `ItemModel`; the index and category are not used.
 */
package menu

import android.view.View
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import viewmodel.ItemModel

class ModelViewHolder(itemView: View, private val model: ItemModel) : BoundViewHolder(itemView) {
    override fun bindModel(index: Int, category: CategoryViewItem, row: LandscapeItem) {
        model.onBind(row)
    }
}
