package app.ads

import app.advertising.Advertising
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AdvertisingProvider {
    @JvmStatic
    fun getAdvertising(): Advertising? {
        // Non-null cast: a null result throws instead of being returned.
        return YoAdvertisingAccess.getAdvertising() as Advertising
    }
}
