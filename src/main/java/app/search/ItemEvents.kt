/*
 * Groups the five dispatchers through which row views report user actions to listeners.
 * dispatchPress wraps the view and the item in a PressEvent; the other four fire the SearchItem
 * itself on their own dispatcher.
 */
package app.search

import android.view.View
import yo.location.ui.mp.search.SearchItem

class ItemEvents {
    val pressEvent = rs.lib.mp.event.EventDispatcher()
    val moreEvent = rs.lib.mp.event.EventDispatcher()
    val clickEvent = rs.lib.mp.event.EventDispatcher()
    val iconEvent = rs.lib.mp.event.EventDispatcher()
    val linkEvent = rs.lib.mp.event.EventDispatcher()

    /**
     * Clears all five dispatchers.
     */
    fun clearEvents() {
        moreEvent.clear()
        clickEvent.clear()
        pressEvent.clear()
        iconEvent.clear()
        linkEvent.clear()
    }

    fun dispatchLink(item: SearchItem) {
        linkEvent.fire(item)
    }

    fun dispatchMore(item: SearchItem) {
        moreEvent.fire(item)
    }

    fun dispatchIcon(item: SearchItem) {
        iconEvent.fire(item)
    }

    fun dispatchClick(item: SearchItem) {
        clickEvent.fire(item)
    }

    fun dispatchPress(view: View, item: SearchItem) {
        pressEvent.fire(PressEvent(view, item))
    }
}
