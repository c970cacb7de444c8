/*
 * Holds two process-wide ad provider slots in static fields, one reached through static accessors
 * and the other through the INSTANCE singleton's methods.
 */
package yo.lib.mp.model.ad;

import ads.AdProvider;

public final class YoAdvertisingAccess {
    public static final YoAdvertisingAccess INSTANCE = new YoAdvertisingAccess();
    /**
     * Null until setAdvertising is called, so earlier reads return null.
     */
    private static AdProvider advertising;
    private static AdProvider primaryAdvertising;

    private YoAdvertisingAccess() {
    }

    public final AdProvider getPrimaryAdvertising() {
        return primaryAdvertising;
    }

    public final void setPrimaryAdvertising(AdProvider value) {
        primaryAdvertising = value;
    }

    public static final AdProvider getAdvertising() {
        return advertising;
    }

    public static final void setAdvertising(AdProvider value) {
        advertising = value;
    }
}
