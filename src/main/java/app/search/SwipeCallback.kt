/*
 * Connects ItemTouchHelper gestures on the search list to listeners. getMovementFlags reads each
 * SearchItemViewHolder: an expandable holder may be dragged up or down, and a draggable holder may
 * be swiped left or right. onMove passes source and target layout positions to moveListener, and
 * onSwiped passes the swiped position to swipeListener. onChildDraw and clearView keep the
 * holder's dragging state in step with the gesture, raising the row while it is active and
 * lowering it when the gesture ends.
 */
package app.search

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * 3 is UP|DOWN and 12 is LEFT|RIGHT, but getMovementFlags below builds its own flags.
 */
class SwipeCallback: ItemTouchHelper.SimpleCallback(3, 12) {
    var moveListener: ((Int, Int) -> Unit)? = null
    var swipeListener: ((Int) -> Unit)? = null
    private var clearListener: (() -> Unit)? = null

    /**
     * Long press never starts a drag here, so drags start only when other code asks
     * ItemTouchHelper to start one.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Holders that are not SearchItemViewHolders, or that are neither expandable nor
        // draggable, get 0 and cannot move.
        var flags = 0
        (viewHolder as? SearchItemViewHolder)?.let { vh ->
            if (vh.isExpandable()) {
                flags =
                    flags or ItemTouchHelper.Callback.makeFlag(2, 3)
            }
            if (vh.draggable) {
                flags =
                    flags or ItemTouchHelper.Callback.makeFlag(1, 12)
            }
        }
        return flags
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
    ): Boolean {
        // A drop onto a non-expandable search row is refused; targets of other holder types are
        // accepted.
        if (target is SearchItemViewHolder && !target.isExpandable()) return false
        val sourcePosition = viewHolder.layoutPosition
        val targetPosition = target.layoutPosition
        // Only positions are reported, so reordering the data is left to the listener.
        moveListener?.invoke(sourcePosition, targetPosition)
        return true
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        (viewHolder as? SearchItemViewHolder)?.let { vh -> vh.setDragging(false) }
        super.clearView(recyclerView, viewHolder)
        clearListener?.invoke()
    }


    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Removing the swiped item is left to the listener.
        swipeListener?.invoke(viewHolder.layoutPosition)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        (viewHolder as SearchItemViewHolder).setDragging(isCurrentlyActive)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
