/*
 * Holds a row view that takes no data; binding does nothing.
 */
package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindEmpty() {
        // Empty implementation
    }
}
