/*
 * Forwards each received event to the fragment's watchLocation method.
 */
package yo.tv

import rs.lib.mp.event.Event

internal class InitialLocationChangeHandler(private val fragment: TvFragment) : (Event) -> Unit {
    override fun invoke(event: Event) {
        fragment.watchLocation(event)
    }
}
