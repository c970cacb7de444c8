/*
 * Abstract contract for downloading information about a location fix, with a force flag and
 * queries for the pending fix.
 */
package yo.lib.mp.model.location;

import location.monitor.LocationFix;

public abstract class GeoLocationInfoDownloader {
    public abstract void cancel();

    public abstract void dispose();

    public abstract void download(LocationFix locationFix, boolean force);

    public abstract LocationFix getPendingLocation();

    public abstract boolean isPending();
}
