/*
 * Feeds WidgetItem rows into a RecyclerView, inflating one preview row per item and handing each
 * holder the adapter's selection listener.
 */
package app.widget.pinning

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils
import yo.app.R

class WidgetAdapter(private val items: List<WidgetItem>) : RecyclerView.Adapter<WidgetViewHolder>() {
    var selectionListener: ((WidgetItem) -> Unit)? = null

    fun bindItem(holder: WidgetViewHolder, i: Int) {
        holder.bind(items[i])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Each position is its own view type, so a holder is never recycled into another position.
     */
    override fun getItemViewType(i: Int): Int = i

    override fun onBindViewHolder(holder: WidgetViewHolder, i: Int) {
        bindItem(holder, i)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): WidgetViewHolder {
        val itemView = ViewUtils.getLayoutInflater(parent)
            .inflate(R.layout.widget_preview_list_item, parent, false)
        // The listener is copied when the holder is created, so selectionListener must be set
        // before the list lays out its rows.
        return WidgetViewHolder(itemView).apply {
            listener = selectionListener
        }
    }
}
