/*
 * Scrolls the search view to the pressed item's position in the current items; does nothing if the
 * item is no longer present.
 */
package yo.location.ui.mp.search

import app.search.PressEvent

internal class ScrollToItemAction(private val fragment: LocationSearchFragment, private val event: PressEvent) :
    () -> Unit {
    override fun invoke() {
        // indexOf matches by equals and returns -1 when the item is missing, hence the guard.
        val index = fragment.viewModel.items.value.indexOf(event.item)
        if (index >= 0) {
            LocationSearchFragment.getSearchView(fragment).scrollToPosition(index)
        }
    }
}
