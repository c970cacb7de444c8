package results

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.PopupMenu
import app.widget3.MenuItem
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2

/**
 * Holds the popup menu of a search row: [bind] shows the row's menu items next to the pressed
 * view, [itemSelectEvent] carries the id of the chosen item.
 */
class ResultsHolder {
    /** Fired before the menu is shown, so the list can bring the row into view. */
    val scrollEvent = EventDispatcher2()
    val itemSelectEvent = EventDispatcher()
    private var popup: PopupMenu? = null

    fun bind(activity: Activity, anchor: View, items: List<*>) {
        stop()
        scrollEvent.dispatch()
        val popupMenu = PopupMenu(activity, anchor)
        items.forEachIndexed { i, item ->
            if (item is MenuItem) popupMenu.menu.add(0, item.id, i, item.title)
        }
        popupMenu.setOnMenuItemClickListener { menuItem ->
            itemSelectEvent.dispatch(menuItem.itemId)
            true
        }
        popupMenu.setOnDismissListener { popup = null }
        popup = popupMenu
        popupMenu.show()
    }

    fun stop() {
        popup?.dismiss()
        popup = null
    }

    fun dispose() {
        stop()
        scrollEvent.removeAll()
        itemSelectEvent.removeAll()
    }
}
