package app.debug

/**
 * Open landscape in main window.
 * */
internal class OpenResolvedLandscapeAction(val fragment: MainFragment, val landscapeId: String) : () -> Unit {
  override fun invoke() {
    if (fragment.isViewDestroyed) return
    // nothing to do if this landscape is already the main one
    val mm = fragment.getMainWindow().momentContext.location
    // Compares the full id string, so an equal id skips reopening.
    if (mm.mainResolvedId == landscapeId) return
    // Opening goes through the back stack controller.
    fragment.getBackStackController().openLandscapeCard(landscapeId)
  }
}
