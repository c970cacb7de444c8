/*
 * Holds a horizontal strip of thumbnail rows. Construction inflates five rows into the strip
 * container, each sized square to the given thumbnail size. `createRow` inflates the row layout
 * without attaching it. It sets the thumbnail child's width and height to the rounded size and
 * reuses those layout params for the row itself.
 */
package menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import math.MathUtils
import app.thumbnail2.LayoutIds
import app.thumbnail2.ViewIds

class StripViewHolder(itemView: View, size: Int) : BaseViewHolder(itemView) {
    private val container: ViewGroup = itemView.findViewById(ViewIds.viewId48)

    companion object Factory {
        fun createRow(thumbnailSize: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService("layout_inflater") as LayoutInflater
            val rowView = inflater.inflate(LayoutIds.layoutId13, parent, false)
            val thumbnail = rowView.findViewById<View>(ViewIds.viewId46)
            val params = thumbnail.layoutParams
            val size = thumbnailSize.toFloat()
            params.width = MathUtils.toIntRoundedFloat(size)
            params.height = MathUtils.toIntRoundedFloat(size)
            // The row takes the thumbnail's params, so its dimensions match the thumbnail.
            rowView.layoutParams = params
            return rowView
        }
    }

    init {
        val containerView = itemView as ViewGroup
        for (i in 0 until 5) {
            // The item view is used as the inflation parent, but rows are added to the inner
            // container.
            container.addView(Factory.createRow(size, containerView))
        }
    }

    /**
     * Overrides the base default of 0.
     */
    override fun getItemCount2(): Int {
        return 4
    }
}
