/*
 * Forwards a window transition state from location search to the fragment's handler.
 */
package app.debug

import viewmodel.WindowTransitionState

internal class OpenActivityFromSearchHandler(private val fragment: MainFragment) : (WindowTransitionState) -> Unit {
  override fun invoke(state: WindowTransitionState) {
    fragment.onOpenActivityFromLocationSearch(state)
  }
}
