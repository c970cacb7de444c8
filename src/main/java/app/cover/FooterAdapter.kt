/*
 * Adapter for a single footer row under a list: it has no items while the state is DEFAULT and one
 * item otherwise. The state's ordinal serves as the view type, so setState rebinds the row and
 * picks a matching holder, either an error row with retry or a progress row.
 */
package app.cover

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources2.MenuIds
import di.LoadStatus
import app.core.Log2
import views.ViewUtils

class FooterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var state: LoadStatus = LoadStatus.DEFAULT
    private var retryListener: ErrorViewHolder.RetryListener? = null

    fun setRetryListener(listener: ErrorViewHolder.RetryListener?) {
        retryListener = listener
    }

    fun setState(state: LoadStatus) {
        this.state = state
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Turned back into a state by LoadStatus.fromInt in onCreateViewHolder.
        return state.ordinal
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getItemCount(): Int {
        return if (state == LoadStatus.DEFAULT) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        Log2.debug("FooterViewAdapter", "onCreateViewHolder: state=$viewType")
        val state = LoadStatus.fromInt(viewType)
        // Any non-DEFAULT state other than ERROR and PROGRESS reaches the exception.
        return when (state) {
            LoadStatus.ERROR -> {
                val view = ViewUtils.layoutInflater(parent).inflate(MenuIds.errorFooter, parent, false)
                // The listener is captured when the holder is created, so setRetryListener must be
                // called before the error row first appears.
                ErrorViewHolder(view, retryListener)
            }
            LoadStatus.PROGRESS -> {
                val view = ViewUtils.layoutInflater(parent).inflate(MenuIds.progressFooter, parent, false)
                PlaceholderViewHolder(view)
            }
            else -> throw IllegalArgumentException("Not implemented")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder((holder as FooterViewHolder), position)
    }


    fun bindViewHolder(holder: FooterViewHolder, position: Int) {
        holder.bind()
    }
}
