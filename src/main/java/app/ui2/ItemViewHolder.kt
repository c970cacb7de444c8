/*
 * Base RecyclerView holder whose `bind` receives a `ProviderItem`. `create` returns an anonymous
 * holder that forwards each bind, together with the row view, to the given callback, for rows that
 * have no subclass of their own.
 */
package app.ui2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.stations.ProviderItem
import r3.ItemBindCallback

abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, item: ProviderItem)

    companion object {
        fun create(itemView: View, onBind: ItemBindCallback): ItemViewHolder {
            return object : ItemViewHolder(itemView) {
                override fun bind(position: Int, item: ProviderItem) {
                    onBind(position, item, itemView)
                }
            }
        }
    }
}
