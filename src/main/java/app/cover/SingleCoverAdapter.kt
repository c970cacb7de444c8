/*
 * Shows exactly one cover row. Its view and holder are built once, kept out of recycling, and
 * inflated only on the first bind. resetBinding clears that flag and rebinds position 0, so the
 * cover is inflated again with the current orientation.
 */
package app.cover

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.thumbnail2.LayoutIds
import views.ViewUtils

class SingleCoverAdapter(private val viewHolderCallback: CoverViewHolder.ViewBoundCallback) : RecyclerView.Adapter<CoverViewHolder>() {
    private var holder: CoverViewHolder? = null
    private var cachedView: View? = null
    /**
     * Set on the first bind; later binds skip inflation until resetBinding.
     */
    private var bound = false

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        if (!bound) {
            bound = true
            holder.inflateCover()
        }
    }

    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        // The single holder is created once and reused
        if (cachedView == null) {
            val layoutId = LayoutIds.coverContainer
            cachedView = ViewUtils.inflater(parent).inflate(layoutId, parent, false)
            holder = CoverViewHolder(checkNotNull(cachedView), viewHolderCallback).apply { setIsRecyclable(false) }
        }
        return checkNotNull(holder)
    }

    /**
     * After this, inflateCover on this holder no longer notifies the callback.
     */
    override fun onViewRecycled(holder: CoverViewHolder) {
        holder.setCallback(null)
        super<RecyclerView.Adapter>.onViewRecycled(holder)
    }

    fun resetBinding() {
        bound = false
        notifyItemChanged(0)
    }
}
