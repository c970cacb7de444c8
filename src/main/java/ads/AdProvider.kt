package ads

import android.content.Context
import app.ads.events.AdListener
import app.ads.events.Identifiable
import gl.particles.Vector2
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

    /**
     * The size in pixels of an adaptive banner for a window [width] pixels wide; a network that
     * serves no banners gives 0 x 0.
     */
    fun getAdaptiveBannerSize(width: Int): Vector2 = Vector2(0f, 0f)

    /** Tells the network's banner the window width and the height of its container, in pixels. */
    fun updateSize(width: Int, height: Int) {
    }
}
