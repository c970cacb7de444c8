package menu

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Count of items this holder lays out.
     */
    open fun getItemCount2(): Int = 0

    /** The adapter view type this holder serves; 0 binds nothing. */
    open val viewType: Int
        get() = 0
}
