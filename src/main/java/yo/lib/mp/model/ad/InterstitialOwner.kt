/*
 * Wraps one interstitial delegate, which is created lazily from the primary advertising with this
 * id the first time it is used. load() marks wasLoaded and starts loading. Until load() is called,
 * isLoaded and isLoading report false without touching, and so without creating, the delegate. The
 * listener sends onLoadFinish on both success and failure; after a close it sends onClosed and
 * starts the next load.
 */
package yo.lib.mp.model.ad

import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.ad.AdError
import app.ads.events.AdListener
import rs.lib.mp.ad.BitmapCache
import rs.lib.mp.event.EventDispatcher

open class InterstitialOwner(private val id: String) {


    var onLoadFinish = EventDispatcher()

    /**
     * Dispatched when the interstitial is closed.
     */
    var onClosed = EventDispatcher()

    private var isReady = false

    private var isDisposing = false

    /**
     * Set by load(). It guards every access that would create the lazy delegate.
     */
    protected var wasLoaded = false

    /**
     * True when the interstitial is loaded and ready to show.
     */
    val isLoaded: Boolean
        get() = if (this.wasLoaded) this.interstitial.isLoaded else false

    /**
     * True while the interstitial is loading.
     */
    val isLoading: Boolean
        get() = if (this.wasLoaded) this.interstitial.isLoading else false

    /**
     * The listener is detached only if load() was called, so disposing never creates the delegate.
     */
    fun dispose() {
        this.isDisposing = true
        if (this.wasLoaded) {
            this.interstitial.setAdListener(null)
        }
    }

    /**
     * checkNotNull throws IllegalStateException if no primary advertising is available when the
     * delegate is first needed.
     */
    protected val interstitial: BitmapCache by lazy {
        checkNotNull(YoAdvertisingAccess.INSTANCE.primaryAdvertising).createInterstitialDelegate(this.id).apply {
            setAdListener(this@InterstitialOwner.adListener)
        }
    }

    private val adListener: AdListener = object : AdListener() {

        override fun onAdClosed() {
            this@InterstitialOwner.isReady = false
            this@InterstitialOwner.onClosed.dispatch(null)
            this@InterstitialOwner.load()
        }

        // onLoadFinish is sent on failure too, so listeners must check isLoaded to tell the
        // outcomes apart.
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            Log2.error("Admob.interstitial.onAdFailedToLoad()")
            AdError().apply {
                this.errorCode = errorCode
            }
            this@InterstitialOwner.onLoadFinish.dispatch(null)
        }

        override fun onAdImpression() {
        }

        // Successful loads that finish after dispose() send no event.
        override fun onAdLoaded() {
            super.onAdLoaded()
            Log2.log(DebugFlags.isLogEnabled, "Admob.interstitial.onAdLoaded()")
            if (this@InterstitialOwner.isDisposing) return
            this@InterstitialOwner.onLoadFinish.dispatch(null)
        }
    }

    fun load() {
        this.wasLoaded = true
        if (this.isDisposing) return
        this.interstitial.load()
    }

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS = 1000f
    }
}
