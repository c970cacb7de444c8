/*
 * Exposes one unique object instance that no other code can create, for use as a marker.
 */
package app.serialization;

public abstract class Sentinel {

    private static final Object SENTINEL = new Object();

    public static final Object sentinel() { 
        return SENTINEL;
    }
}
