/*
 * Offers a flexible in-app update once per released version code. isUpdateNeeded requires an
 * available update and a new release in remote config, and returns true only when the release
 * version code differs from the one last offered. onLaunch starts an update session through the
 * main fragment's update controller. Its callback records the current release code as offered,
 * with or without an error, and completes the guide unless finish was requested.
 */
package app.guide

import app.core.Log2 as Log
import app.guide2.TimerGuide
import rs.lib.mp.RsError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class FlexibleAppUpdateGuide(host: MainGuideController) : TimerGuide(host) {
    companion object {
        fun isUpdateNeeded(): Boolean {
            if (!YoModel.isAppUpdateAvailable) return false
            val remoteConfig = YoModel.remoteConfig
            Log.i("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=${remoteConfig.isNewReleaseAvailable()}, release_version_code=${remoteConfig.getReleaseVersionCode()}")
            if (!remoteConfig.isNewReleaseAvailable()) return false
            val remoteVersion = remoteConfig.getReleaseVersionCode()
            val version = GeneralOptions.appUpdate.lastOfferVersionCode
            Log.i("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=${version}")
            // Example: last offered 120 and remote 121 gives true; once the callback stores 121
            // the same release is not offered again.
            return version != remoteVersion
        }
    }

    override fun onLaunch() {
        val mainFragment = (this@FlexibleAppUpdateGuide.host as MainGuideController).mainFragment
        val controller = mainFragment.appUpdateController ?: throw IllegalStateException("Required value was null.".toString())
        controller.startUpdateSession(0, object : ((RsError?) -> Unit) {
            override fun invoke(error: RsError?) {
                val isCancelled = this@FlexibleAppUpdateGuide.finishRequested
                Log.i("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=${error}, myIsCancelled=${isCancelled}")
                val remoteVersion = YoModel.remoteConfig.getReleaseVersionCode()
                GeneralOptions.appUpdate.lastOfferVersionCode = remoteVersion
                if (this@FlexibleAppUpdateGuide.finishRequested) return
                this@FlexibleAppUpdateGuide.complete()
            }
        })
    }
}
