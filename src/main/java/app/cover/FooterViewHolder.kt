/*
 * Base for footer rows; the adapter calls bind whenever it binds a row.
 */
package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
