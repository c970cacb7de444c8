/*
 * Gives Java callers static access to the advertising instance from YoAdvertisingAccess.
 */
package app.ads

import ads.AdProvider
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AdvertisingProvider {
    @JvmStatic
    fun getAdvertising(): AdProvider? {
        return YoAdvertisingAccess.getAdvertising()
    }
}
