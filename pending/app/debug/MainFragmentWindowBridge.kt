package app.debug

import android.view.View
import app.storage.PermissionCallback
import app.quasarel.QuasaRelBase

/** Bridges Android view and MainWindow. */
class MainFragmentWindowBridge(fragment: MainFragment, androidView: View) : QuasaRelBase(fragment.requireActivity(), androidView, "app") {
  private val backAction: ()->Unit = {
    controller.onBackPressed()
  }

  init {
    setFragment(fragment)
    // The same lambda instance is kept so onDispose can remove it.
    fragment.getLayoutChangeEvent().addListener(backAction)
  }

  override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
    (fragment as MainFragment).requestPermissions(permissions, callback)
  }

  override fun onHostInit() {
    // Location search opens only when afterAppReady returns false.
    if (afterAppReady()) return
    (fragment as MainFragment).openLocationSearch()
  }

  override fun onDispose() {
    (fragment as MainFragment).getLayoutChangeEvent().removeListener(backAction)
    // Listener removal happens before the base class disposes the host.
    super.onDispose()
  }

  override fun onSplashStateChanged(i: Int) {
    (fragment as MainFragment).openSubscriptionActivity2(i)
  }

}
