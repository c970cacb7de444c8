/*
 * Base for list holders that bind a position, its category and a landscape row.
 */
package menu

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem

abstract class BoundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindModel(index: Int, category: CategoryViewItem, row: LandscapeItem)
}
