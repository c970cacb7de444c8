/*
 * Connects a TvFragment to the QuasaRelBase host under the name "tvApp". It relays the fragment's
 * close event as onCloseSignal, sends permission requests to the fragment, chooses the root
 * fragment's start mode from the fixed home id, and detaches its callback on dispose.
 */
package app.tv.search

import android.view.View
import app.startup.Host
import app.storage.PermissionCallback
import app.quasarel.QuasaRelBase
import rs.lib.mp.event.EventDispatcher2
import store.StoreNavigator
import yo.lib.mp.model.YoModel
import yo.tv.TvFragment

class TvAppBridge(fragment: TvFragment, androidView: View) : QuasaRelBase(fragment.requireActivity(), androidView, "tvApp") {

    /** Fired when the fragment signals that the TV app closes. */
    val onCloseSignal = EventDispatcher2()

    // Forwards the fragment's signal to this host
    private val onCloseCallback: () -> Unit = { onCloseSignal.fire() }

    init {
        this.fragment = fragment
        // The same lambda reference is removed in onDispose; a newly built lambda would not match
        // it.
        fragment.events.add(this.onCloseCallback)
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        (fragment as TvFragment).requestPermissions(permissions, callback)
    }

    override fun initializeHost() {
        val rootFragment = (fragment as TvFragment).rootFragment
        // A null fixedHomeId selects startWithoutFixedHome; any other value selects
        // startWithFixedHome.
        if (Host.model.locationManager.fixedHomeId == null) {
            rootFragment.startWithoutFixedHome()
        } else {
            rootFragment.startWithFixedHome()
        }
    }

    /** The home button brings the home location back. */
    override fun doHandleHomeButtonPress() {
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.apply()
    }

    override fun onDispose() {
        (fragment as TvFragment).events.remove(this.onCloseCallback)
        super.onDispose()
    }

    override fun onSplashStateChanged(state: Int) {
        val activity = fragment.requireActivity()
        // Every splash state change opens the store; the state value itself is not read.
        StoreNavigator.openUnlimitedStore(activity)
    }
}
