package rs.lib.mp.ad

import app.ads.events.AdListener

/**
 * An interstitial ad that the primary advertising makes for one ad unit: whether it is loaded or
 * still loading, and the listener told of its load, failure and close.
 */
interface BitmapCache {
    val isLoaded: Boolean
    val isLoading: Boolean

    /** A null listener detaches the current one. */
    fun setAdListener(listener: AdListener?)

    /** Starts loading the ad; the listener hears how the load ends. */
    fun load()
}
