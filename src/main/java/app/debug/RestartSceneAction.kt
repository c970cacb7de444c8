/*
 * Restarts the fragment's scene unless its view has already been destroyed.
 */
package app.debug

internal class RestartSceneAction(private val fragment: MainFragment) : () -> Unit {
  override fun invoke() {
    if (fragment.isViewDestroyed) return
    fragment.restartScene()
  }
}
