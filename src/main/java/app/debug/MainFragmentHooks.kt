/*
 * Fragment layout and lifecycle hooks, each with an empty body.
 */
package app.debug

class MainFragmentHooks(private val myFragment: MainFragment) {
  fun refreshLayout() {
  }

  fun onSizeChanged(width: Int, height: Int) {
  }

  fun onVisibilityChanged(visible: Boolean) {
  }

  fun onDestroy() {
  }
}
