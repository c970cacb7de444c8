/*
 * Base for holders bound by position and category only.
 */
package menu

import android.view.View
import app.pritavan.CategoryViewItem

abstract class ItemHolder(itemView: View) : BaseViewHolder(itemView) {
    abstract fun bindItem(index: Int, category: CategoryViewItem)
}
