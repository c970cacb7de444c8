package app.debug

import android.view.View
import app.storage.PermissionCallback
import app.quasarel.QuasaRelBase
import yo.lib.mp.model.YoModel

/** Bridges Android view and MainWindow. */
class MainFragmentWindowBridge(fragment: MainFragment, androidView: View) : QuasaRelBase(fragment.requireActivity(), androidView, "app") {
  private val backAction: ()->Unit = {
    onBackAction()
  }

  init {
    this.fragment = fragment
    // The same lambda instance is kept so onDispose can remove it.
    fragment.getLayoutChangeEvent().addListener(backAction)
  }

  override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
    (fragment as MainFragment).requestPermissions(permissions, callback)
  }

  override fun initializeHost() {
    // Location search opens only when afterAppReady returns false.
    if (afterAppReady()) return
    (fragment as MainFragment).openLocationSearch()
  }

  override fun onDispose() {
    (fragment as MainFragment).getLayoutChangeEvent().removeListener(backAction)
    // Listener removal happens before the base class disposes the host.
    super.onDispose()
  }

  /** The window can go on by itself: a home location is set, or found by the device's location. */
  private fun afterAppReady(): Boolean {
    val locationManager = YoModel.locationManager
    return locationManager.isFixedHomeDefined() || locationManager.isGeoLocationEnabled
  }

  /** The home button brings the home location back. */
  override fun doHandleHomeButtonPress() {
    val locationManager = YoModel.locationManager
    locationManager.selectLocation("#home", true)
    locationManager.apply()
  }

  override fun onSplashStateChanged(i: Int) {
    (fragment as MainFragment).openSubscriptionActivity2(i)
  }

}
