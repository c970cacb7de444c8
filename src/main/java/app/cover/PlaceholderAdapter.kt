/*
 * Shows a settable number of identical placeholder rows, one by default, each bound without data.
 * setItemCount refreshes the whole list, and each item's id is its position.
 */
package app.cover

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.thumbnail2.LayoutIds
import views.ViewUtils

class PlaceholderAdapter : RecyclerView.Adapter<EmptyViewHolder>() {
    private var itemCount = 1

    override fun getItemCount(): Int = itemCount

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
        val view = ViewUtils.inflater(parent).inflate(LayoutIds.placeholderItem, parent, false)
        return EmptyViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmptyViewHolder, position: Int) {
        holder.bindEmpty()
    }

    fun setItemCount(count: Int) {
        itemCount = count
        notifyDataSetChanged()
    }
}
