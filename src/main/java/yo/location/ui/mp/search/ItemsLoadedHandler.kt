/*
 * After a pressed row's menu items load, binds them into the fragment's results holder against the
 * pressed view and attaches scroll and item-select listeners for that press.
 */
package yo.location.ui.mp.search

import app.search.PressEvent
import app.state.ViewState
import rs.lib.mp.event.toEventListener

internal class ItemsLoadedHandler(private val fragment: LocationSearchFragment, private val event: PressEvent) :
    (List<ViewState>) -> Unit {
    override fun invoke (items: List<ViewState>) {
        onItemsLoaded(items)
    }

    private fun onItemsLoaded(items: List<ViewState>) {
        val activity = fragment.requireActivity()
        // Looks up the holder again on each use; the scroll listener brings the pressed item back
        // into view.
        LocationSearchFragment.getResultsHolder(fragment).scrollEvent.listenOnce (ScrollToItemAction(fragment, event))
        LocationSearchFragment.getResultsHolder(fragment)
                .bind(activity, event.view, items)
        // Each press registers a fresh select handler bound to the same pressed item.
        LocationSearchFragment.getResultsHolder(fragment).itemSelectEvent.addOnceListener(toEventListener(ItemSelectHandler(fragment, event)))
    }
}
