package yo.lib.mp.model.ad;

import app.ads.events.Identifiable;

/**
 * Holds the advertising handles: the primary one through INSTANCE, the other through static
 * accessors.
 */
public final class YoAdvertisingAccess {
    public static final YoAdvertisingAccess INSTANCE = new YoAdvertisingAccess();
    private static Identifiable advertising;
    private static Identifiable primaryAdvertising;

    private YoAdvertisingAccess() {
    }

    public final Identifiable getPrimaryAdvertising() {
        return null;
    }

    public final void setPrimaryAdvertising(Identifiable value) {
    }

    public static final Identifiable getAdvertising() {
        return null;
    }

    public static final void setAdvertising(Identifiable value) {
    }
}
