package menu

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Count of items this holder lays out.
     */
    abstract fun getItemCount2(): Int
}
