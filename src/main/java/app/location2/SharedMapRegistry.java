/*
 * Singleton that exposes one static HashMap; every caller of getMap receives the same map
 * instance.
 */
package app.location2;

import java.util.HashMap;

import java.util.Map;

public final class SharedMapRegistry {

    public static final SharedMapRegistry INSTANCE = new SharedMapRegistry();

    private static final Map MAP = new HashMap();

    public final Map getMap() { 
        return MAP;
    }

    private SharedMapRegistry() {
    }
}
