/*
 * Binds the title and optional description of a provider list row. `bind` accepts only
 * `ListItemBase` items and hands them to `bindItem`, which subclasses extend by calling super
 * first.
 */
package app.ui2

import android.view.View
import android.widget.TextView
import app.stations.ListItemBase
import app.stations.ProviderItem
import views.ViewUtils
import yo.app.R

abstract class BaseProviderViewHolder(itemView: View) : ItemViewHolder(itemView) {
    override fun bind(position: Int, item: ProviderItem) {
        if (item !is ListItemBase) {
            // Throws `IllegalStateException`, so any other `ProviderItem` type crashes binding.
            error("Check failed.")
        }
        bindItem(position, item)
    }

    open fun bindItem(position: Int, item: ListItemBase) {
        titleView.setText(item.title)
        val description = item.description
        // A null or empty description hides the view. The text is still reset to empty so a
        // recycled row keeps no old text.
        val descriptionVisible = description != null && description.length > 0
        ViewUtils.setVisible(descriptionView, descriptionVisible)
        descriptionView.text = item.description ?: ""
    }

    /**
     * Looked up with `findViewById` on every access, not cached.
     */
    protected val descriptionView: TextView
        get() = itemView.findViewById(R.id.description)

    protected val titleView: TextView
        get() = itemView.findViewById(R.id.title)
}
