/*
 * Forwards a finished location search result to the fragment.
 */
package app.debug

import app.state.LocationSearchResult

internal class LocationSearchFinishHandler(private val fragment: MainFragment) : (LocationSearchResult) -> Unit {
  override fun invoke(result: LocationSearchResult) {
    fragment.onLocationSearchFinish(result)
  }
}
