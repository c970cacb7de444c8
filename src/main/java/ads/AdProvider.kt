package ads

import android.content.Context
import app.ads.events.AdListener
import app.ads.events.Identifiable
import rs.lib.mp.ad.BitmapCache

/**
 * One ad network (its [getId] is the network's name, such as "admob" or "yandex") as the app's ad
 * owners use it: it makes the loaders of native and rewarded ads and the interstitial of an ad
 * unit. The owners try the providers of YoAdvertising's queue in turn.
 */
interface AdProvider : Identifiable {
    /**
     * A loader of one native ad for [unitId]: a loaded ad goes to [closure], clicks, closing and
     * a failure to load go to [listener].
     */
    fun createAdLoader(
        context: Context,
        unitId: String,
        listener: AdListener,
        closure: NativeAdLoadListener
    ): AdLoader

    /** Starts loading a rewarded ad for [unitId]; [callback] hears how the load ends. */
    fun createRewardedAdLoader(unitId: String, callback: AdLoadCallback)

    /** The interstitial of [unitId]. */
    fun createInterstitialDelegate(unitId: String): BitmapCache
}
