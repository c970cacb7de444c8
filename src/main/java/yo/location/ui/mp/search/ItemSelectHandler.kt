/*
 * Function object that passes a chosen menu position, together with the pressed item, to the
 * fragment's view model.
 */
package yo.location.ui.mp.search

import app.search.PressEvent

internal class ItemSelectHandler(private val fragment: LocationSearchFragment, private val event: PressEvent) :
    (Int) -> Unit {

    override operator fun invoke(position: Int) {
        onItemSelected(position)
    }

    private fun onItemSelected(position: Int) {
        val controller = fragment.viewModel
        // The cast throws if the pressed item is not a SearchItem.
        controller.onMenuItemSelected(position, event.item as SearchItem)
    }
}
