/*
 * Passes the main location info to the fragment while its view still exists.
 */
package app.debug

internal class ShowMainInfoAction(private val fragment: MainFragment) : () -> Unit {
  override fun invoke() {
    if (fragment.isViewDestroyed) return
    var mainInfo = fragment.getMainWindow().momentContext.location.mainInfo
    // Missing info throws rather than being skipped, so callers must make sure it is set before
    // this action runs.
    if (mainInfo == null) {
      throw IllegalStateException("Required value was null.")
    }
    fragment.setMainLocationInfo(mainInfo)
  }
}
