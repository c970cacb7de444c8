/*
 * Receives a loaded native ad and hands it to the task's owner, then completes the task. Ads that
 * arrive after a cancel, or while the owner is disposing, are released. Ads that arrive after the
 * task already finished, for example by timeout, are left untouched.
 */
package yo.lib.mp.model.ad

import app.core.DebugFlags
import app.core.Log2
import ads.AdProvider
import ads.NativeAd
import ads.NativeAdLoadListener

class NativeSplashAdLoadTaskDoStartBuilderClosure internal constructor(private val task: NativeSplashAdLoadTask, private val adProvider: AdProvider) : NativeAdLoadListener {
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        Log2.log(DebugFlags.logTag, "onNativeAdLoaded()")
        val oldAd = task.owner.ad
        if(task.isCancelled()) {
            nativeAd.release()
        }
        else if (task.isFinished()) {
            // The task is already finished, the new ad is ignored
        } else {
            if (task.owner.isDisposing) {
                nativeAd.release()
            } else {
                // Setting the ad makes owner.isLoaded true.
                task.owner.ad = nativeAd
                task.owner.adProvider = null
            }
            task.done()
        }
    }
}
