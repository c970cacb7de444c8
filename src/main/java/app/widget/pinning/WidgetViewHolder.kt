/*
 * Binds one WidgetItem into a list row. It replaces the preview area with the item's preview
 * layout, sets the label and makes the preview report taps to listener.
 */
package app.widget.pinning

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils
import yo.app.R

class WidgetViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    var listener: ((WidgetItem) -> Unit)? = null

    private fun getPreviewContainer(): ViewGroup = itemView.findViewById(R.id.preview)
    private fun getTitleView(): TextView = itemView.findViewById(R.id.title)

    fun bind(item: WidgetItem) {
        // The preview area is cleared first so that a rebind does not stack previews.
        getPreviewContainer().removeAllViews()
        getPreviewContainer().addView(ViewUtils.getLayoutInflater(itemView).inflate(item.layoutRes, getPreviewContainer(), false))
        getTitleView().text = item.label
        getPreviewContainer().isClickable = true
        // listener is read at click time, so a tap does nothing while it is null.
        getPreviewContainer().setOnClickListener {
            listener?.invoke(item)
        }
    }
}
