package app.cover

import android.view.View

/**
 * Holder with nothing to bind.
 */
class PlaceholderViewHolder(itemView: View) : FooterViewHolder(itemView) {
    override fun bind() {
        // Empty implementation
    }
}
