package app.ads

import ads.AdProvider
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AdvertisingProvider {
    @JvmStatic
    fun getAdvertising(): AdProvider? {
        // Non-null cast: a null result throws instead of being returned.
        return YoAdvertisingAccess.getAdvertising() as AdProvider
    }
}
