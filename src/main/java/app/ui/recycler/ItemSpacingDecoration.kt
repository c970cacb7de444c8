/*
 * RecyclerView decoration that adds 8 dp of bottom spacing under the last adapter item only. Views
 * with no adapter position and the first item get no offset.
 */
package app.ui.recycler

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemSpacingDecoration(context: Context): RecyclerView.ItemDecoration() {
    private val spacingPx: Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            context.resources.displayMetrics
        ).toInt()

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        // Returning here for position 0 means a one-item list gets no bottom spacing, even though
        // that item is also the last.
        if (position == 0) {
            return
        }
        val adapter = parent.adapter
        if (adapter != null && position == adapter.itemCount - 1) {
            outRect.bottom = spacingPx
        }
    }
}
